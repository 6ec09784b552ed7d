/**
 * Runs the loading sequence off the main thread: mode 0 first initializes HG, loads three packs
 * and may restore a saved state, stopping if HG reports an abort, then loads interface and
 * sprites. Every mode then prepares the mode and builds the stage, sets progress to 100, pauses
 * 200 ms and enters the mode. Any Throwable sets result to -1.
 */
final class LoaderThread extends Thread {

	protected int mode;
	protected int arg;
	protected int result;
	protected int progress = 0;

	protected LoaderThread(int mode, int arg, int result) {
		this.mode = mode;
		this.arg = arg;
		this.result = result;
	}

	public final void run() {
		try {
			switch (this.mode) {
				case 0:
					HG.initialize();
					Gfx.openArchive();
					Gfx.loadPack("/gt");
					Gfx.loadPack("/c");
					Gfx.loadPack("/f");
					HG.resourcesLoaded = true;
					if (HG.getSavedState() != -1) {
						HG.restoreState(HG.getSavedState(), HG.isAborted(), HG.getSavedArgument());
					}
					if (HG.isAborted()) {
						return;
					}
					Gfx.loadInterface();
					Gfx.loadSprites();
					Menu.initMoreGames();
					break;
			}
			int modeResult = HG.prepareMode(this.mode, this.arg);
			if (modeResult != -1) {
				this.result = modeResult;
			}
			Gfx.loadStage(true);
			Gfx.prepareStage();
			Menu.resetMoreGames();
			Gfx.finishLoading();
			this.progress = 100;
			HG.sleep(200L);
			HG.enterMode(this.mode, this.arg);
			System.gc();
		} catch (Throwable th) {
			this.result = -1;
			th.getMessage();
		}
	}
}
