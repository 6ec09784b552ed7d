import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the outside more-games promotion library that Menu loads by name. It finds no
 * configuration, so Menu adds no more-games entry; it makes no network call.
 */
public class t {
    public Hashtable props;
    public int state;
    public int gameId;
    public String url;
    public boolean hookImages;
    public int gameCount;
    public int index;
    public String visitText;
    public String backText;
    public boolean platformRequest;
    public boolean exitApp;
    public boolean hidden;
    public int[] colors = new int[6];
    public Image icon;
    public Image logo;
    public String[] names;
    public int scrollTimer;
    public int scrollPos;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int sideWidth;
    public int bandHeight;

    /** Reads the promotion settings; this stand-in has none. */
    public boolean loadProps() {
        return false;
    }

    public String getProp(String key) {
        return (String) props.get(key);
    }

    public Object getGame(int i) {
        return getProp("moregames.game." + i + ".name");
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public boolean handleKey(int key) {
        return false;
    }

    public void close() {
        state = -1;
    }
}
