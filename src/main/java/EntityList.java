/*
 * Vector of Unlockable entries with a cursor and a mark used as slot pointers. load parses a
 * resource into foundation cards, buildings and cells, each section led by a short count. save
 * writes each entry's id and its own data, and readEntries reads that back by matching ids against
 * this list. The filter, head and copy methods return new lists that share the same element
 * objects. allocSlot, compact and removeEmpty change the slots, and clamp keeps cursor and mark in
 * range afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// A version of Vector with extended functionality
public final class EntityList extends Vector {
  /**
   * Index of the current slot, or -1 when none is current.
   */
  public int cursor;
  /**
   * Index of the marked slot; clamp keeps it in 0..size-1, or 0 when the list is empty.
   */
  public int mark;

  public EntityList() {}

  private EntityList(int capacity) {
    super(capacity);
  }

  // Save/load methods
  public static final EntityList load(String path) {
    DataInputStream in = null;
    try {
      in = new DataInputStream(Gfx.openResource(
          path));

      // Any failure, including a partial read, discards everything parsed so far and returns an
      // empty list.
      return readFrom(in);
    } catch (Throwable t) {
      return new EntityList();
    } finally {
      try {
        in.close();
      } catch (Throwable t) {
      }
    }
  }

  // Deserialises an entity list from the given stream.
  private static EntityList readFrom(DataInputStream in) throws IOException {
    EntityList list = new EntityList();

    short count = in.readShort();

    // Pre-decrement loop: runs count times, and none for zero or negative counts.
    while (--count >= 0) {
      FoundationCard card = new FoundationCard(in);

      card.reward = in.readInt();
      card.mode = in.readShort();
      card.limit = in.readShort();
      card.descriptionId = in.readShort();
      card.variant = in.readShort();
      card.levelType = in.readShort();
      card.goal = in.readInt();
      card.viewRange = in.readInt();
      card.windX = in.readInt();
      card.windY = in.readInt();
      card.x = in.readShort();
      card.y = in.readShort();

      byte powerSpecCount = in.readByte();
      card.powerSpecs = new int[powerSpecCount][7];

      // The stream order per spec is 0, 1, 3, 2, 4, 6, 5, not index order. Any writer of this
      // format must match that order.
      for (int i = 0; i < powerSpecCount; i++) {
        card.powerSpecs[i][0] = in.readInt();
        card.powerSpecs[i][1] = in.readInt();
        card.powerSpecs[i][3] = in.readInt();
        card.powerSpecs[i][2] = in.readInt();
        card.powerSpecs[i][4] = in.readByte();
        card.powerSpecs[i][6] = in.readShort();
        card.powerSpecs[i][5] = in.readShort();
      }

      byte satelliteSpecCount = in.readByte();
      card.satelliteSpecs = new int[satelliteSpecCount][5];

      for (int i = 0; i < satelliteSpecCount; i++) {
        card.satelliteSpecs[i][0] = in.readInt();
        card.satelliteSpecs[i][1] = in.readInt();
        card.satelliteSpecs[i][2] = in.readInt();
        card.satelliteSpecs[i][3] = in.readInt();
        card.satelliteSpecs[i][4] = in.readInt();
      }

      list.addElement(card);
    }

    // Buildings
    count = in.readShort();

    while (--count >= 0) {
      Building building = new Building(in);

      building.minDistance = in.readShort();
      building.maxDistance = in.readShort();
      building.rating = in.readByte();
      building.style = in.readByte();
      building.iconId = in.readShort();
      building.iconAlt = in.readShort();
      building.variant = in.readByte();
      building.note = in.readInt();
      building.startSpeed = in.readInt();
      building.runUpAccel = in.readInt();
      building.speedCap = in.readInt();
      building.brakeRate = in.readInt();
      building.takeoffScale = in.readInt();
      building.gravity = in.readInt();
      building.pitchAccel = in.readInt();
      building.pitchDrag = in.readInt();
      building.turnFactor = in.readInt();
      building.windFactor = in.readInt();
      building.maxRecovery = in.readInt();
      building.landingBrake = in.readInt();

      // Figure out the level of the building
      building.level = 0x01;

      // Level starts at 1 and rises until maxDistance + minDistance / 2 no longer exceeds
      // Gfx.levelScale(2, level).
      while (building.maxDistance + building.minDistance / 2 >
          Gfx.levelScale(0x02, building.level)) {
        building.level++;
      }

      list.addElement(building);
    }

    // Cells
    count = in.readShort();

    while (--count >= 0) {
      CellCard cell = new CellCard(in);

      cell.typeCode = in.readShort();
      cell.startSpeed = in.readInt();
      cell.runUpAccel = in.readInt();
      cell.speedCap = in.readInt();
      cell.brakeRate = in.readInt();
      cell.takeoffScale = in.readInt();
      cell.gravity = in.readInt();
      cell.pitchAccel = in.readInt();
      cell.pitchDrag = in.readInt();
      cell.turnFactor = in.readInt();
      cell.windFactor = in.readInt();
      cell.maxRecovery = in.readInt();
      cell.landingBrake = in.readInt();
      cell.sizeBonus = in.readInt();
      cell.valueBonus = in.readInt();
      cell.factor = in.readInt();

      list.addElement(cell);
    }

    return list;
  }

  public final void save(DataOutputStream out) throws IOException {
    // Write element count
    out.writeShort(size());

    for (int i = 0; i < size(); i++) {
      Unlockable item = get(i);

      out.writeInt(item.id);
      item.save(out);
    }

    // End of the list
    out.writeByte(-1);
  }

  // Reads entries by id, looking them up in this list
  public final EntityList readEntries(DataInputStream in) throws IOException {
    final short count = in.readShort();

    // Load the entries
    EntityList group = new EntityList(count);

    for (int j = 0; j < count; j++) {
      int entryId = in.readInt();
      // Entries whose id isn't in this list are left out of the returned group.
      Unlockable item = findById(entryId);

      if (item == null) {
        // Couldn't find an entry by the given id
        Gfx.getText(entryId);
      } else {
        item.load(in);

        group.addElement(item);
      }
    }

    return group;
  }

  // --- Collection editing and searching ---

  // Adds all elements of the given vector.
  public final void mergeFrom(EntityList other) {
    for (int i = 0; i < other.size(); i++)
      addElement(other.get(i));
  }

  // Removes elements that are in the provided list.
  public final void removeEntries(EntityList list) {
    // Each call of removeElement removes only the first equal element.
    for (int j = list.size(); --j >= 0;)
      removeElement(list.get(j));
  }

  public final Unlockable replaceAt(int index, Unlockable item) {
    // Index past the end: the list grows with null slots up to index.
    if (size() <= index)
      setSize(index + 1);

    // Returns null when the slot was newly created or empty.
    Unlockable oldItem = get(index);

    setElementAt(item, index);
    return oldItem;
  }

  public final Unlockable get(int index) {
    // Out-of-range indices, including -1, give null instead of throwing.
    if (index < 0 || index >= size())
      return null;

    return (Unlockable) elementAt(index);
  }

  public final Unlockable findById(int id) {
    // Searches from the end, so with duplicate ids the last one is returned.
    for (int i = size(); --i >= 0;) {
      Unlockable item = get(i);

      if (item.id == id)
        return item;
    }

    return null;
  }

  public final EntityList head(int limit) {
    EntityList list = copy();

    // Remove surplus elements
    if (list.size() > limit)
      list.setSize(limit);

    return list;
  }

  public final EntityList filterByGroup(int kind) {
    EntityList group = new EntityList();

    for (int i = 0; i < size(); i++) {
      Unlockable item = get(i);

      if (item.kind == kind)
        group.addElement(item);
    }

    return group;
  }

  public final EntityList filterByType(int mask) {
    EntityList group = new EntityList();

    for (int i = 0; i < size(); i++) {
      Unlockable item = get(i);
      int itemType = 0;

      if (item instanceof FoundationCard) itemType = 1;
      if (item instanceof Building) itemType = 2;
      if (item instanceof CellCard) itemType = 4;

      // Mask bits: 1 foundation card, 2 building, 4 cell. For example, mask 6 keeps buildings and
      // cells.
      if ((itemType & mask) != 0)
        group.addElement(item);
    }

    return group;
  }

  public final EntityList filterByRange(int weight) {
    int minWeight = weight;
    int maxWeight = weight;
    EntityList group = new EntityList();

    for (int i = 0; i < size(); i++) {
      Unlockable item = get(i);

      // Both bounds equal weight, so only items whose flag equals weight are kept.
      if (item.flag >= minWeight) {
        if (item.flag <= maxWeight)
          group.addElement(item);
      }
    }

    return group;
  }

  public final EntityList filterActive() {
    EntityList group = new EntityList();

    for (int i = 0; i < size(); i++) {
      Unlockable item = get(i);

      if (item.isUnlocked())
        group.addElement(item);
    }

    return group;
  }

  private void clamp() {
    // For an empty list, min gives -1 and max lifts it to 0.
    mark = Math.max(0, Math.min(mark, size() - 1));

    if (cursor < 0 || cursor >= size())
      cursor = -1;
  }

  public final Unlockable current() {
    return get(cursor);
  }

  public final void commit() {
    cursor = mark;
  }

  public final int allocSlot() {
    // Order of choice: the cursor if its slot is empty, else the mark if get returns null there
    // (also when mark is past the end), else the first null slot.
    int idx = cursor != -1 && current() == null ? cursor
        : get(mark) == null ? mark : indexOf(null);

    // Try to insert into the top slot
    if (idx == -1) {
      // No free slot: a null goes in at the front. The mark is shifted by one so it still points
      // at the same element.
      insertElementAt(null, 0);

      idx = cursor = 0;
      mark++;
    }

    return idx;
  }

  public final void compact() {
    // Remove trailing empty slots
    for (int i = size(); --i >= mark;) {
      if (get(i) != null)
        break;

      removeElementAt(i);

      if (mark == i)
        mark--;
    }

    int off = 0;

    // Leading nulls up to the mark are removed, each one moving the mark and the cursor down.
    while (off <= mark && off < size()) {
      if (get(off) == null) {
        removeElementAt(off);
        mark--;
        cursor--;
      } else
        break;
    }
    // A lone null left at the mark is removed, leaving the list empty.
    if (get(mark) == null && mark == 0 && size() == 1)
      removeElementAt(0);

    clamp();
  }

  public final void removeEmpty() {
    // Walks backwards so removals don't shift indexes still to be visited.
    for (int i = size(); --i >= 0;) {
      if (get(i) == null)
        removeElementAt(i);
    }

    clamp();
  }

  public final EntityList copy() {
    EntityList result = new EntityList();

    // Copy all elements
    result.ensureCapacity(size());

    for (int i = 0; i < size(); i++)
      result.addElement(elementAt(i));

    return result;
  }

  public final void shuffle() {
    EntityList temp = copy();

    removeAllElements();

    while (temp.size() != 0) {
      // Elements are picked at random from a copy, so the list ends up in a random order.
      int idx = Gfx.randomBelow(temp.size());

      addElement(temp.get(idx));
      temp.removeElementAt(idx);
    }
  }
}
