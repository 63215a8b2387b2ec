/*
 * Builds the player's menus from one shared table of items and caches most of them. reset has to
 * run before getMenu, because getMenu reads the table. reset disposes every cached menu and fills
 * the table from string resources and key names. getMenu maps a context name to a menu. The main,
 * lyrics, equalizer, skin, language and pack menus are built once into fixed cache slots. The list
 * context menus share one slot and are rebuilt on each request. Items are shared objects, so a
 * checked or enabled state set while building one menu also appears wherever that item is reused.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

public final class MenuBuilder
{
  /**
   * Index i is the built-in equalizer preset that Settings.equalizerPreset selects with the value
   * i + 1.
   */
  public static String[] presetNames;
  /**
   * Holds 99 entries, indices 0 to 98, made by reset. Every builder addresses items by position,
   * so inserting or reordering entries in reset changes every menu that uses later indices.
   */
  public static ChildItem[] items;
  
  /**
   * Slot 0 holds the main menu, slot 1 the current list context menu, 2 lyrics, 3 equalizer, 4
   * skin, 5 language and 6 the pack menu.
   */
  private static final Menu[] menus = new Menu[8];
  
  
  
  /**
   * Returns null for a null or unrecognised name. EXIT and RETN give a new uncached menu on every
   * call.
   */
  public static Menu getMenu(String contextName) {
    if (contextName != null) {
      if (contextName.equals("MAIN")) {
        Menu mainMenu;
        // The first request builds the whole main tree. Later requests only move the selection
        // back to the top and keep every submenu as it was built.
        if (menus[0] == null) {
          (mainMenu = menus[0] = new Menu("MAIN", StringResources.strings[5])).addItem(items[0]);
          // Items 0 to 8 form the top level of the main menu, and items 0 to 7 each get a submenu
          // below.
          for (int i = 1; i < 9; i++) {
            mainMenu.addItem(items[i]);
          }
          Menu menu = new Menu(items[0].getLabel());
          // Items 9 to 14 form the first submenu, and item 14 (the equalizer) is taken out again
          // when the phone has no equalizer.
          for (int i = 9; i < 15; i++) {
            menu.addItem(items[i]);
          }
          if (!MusicPlayer.eqEnabled) {
            menu.removeItem(items[14]);
          }
          items[0].setSubmenu(menu);
          
          menu = new Menu(items[1].getLabel());
          for (int i = 15; i < 23; i++) {
            menu.addItem(items[i]);
          }
          items[1].setSubmenu(menu);
          
          menu = new Menu(items[2].getLabel());
          for (int i = 23; i < 27; i++) {
            // Enabling items 23 to 26 lets them show a checked state, so the play mode can be
            // marked.
            items[i].setEnabled(true);
            menu.addItem(items[i]);
          }
          items[2].setSubmenu(menu);
          // Settings.playMode selects among items 23 to 26 here, so it has to stay within 0 to
          // 3.
          menu.getItem(Settings.playMode).setSelected(true);
          
          (menu = new Menu(items[3].getLabel())).addItem(items[27]);
          menu.addItem(items[28]);
          menu.addItem(items[29]);
          menu.addItem(items[31]);
          menu.addItem(items[32]);
          items[3].setSubmenu(menu);

          
          menu = new Menu(items[4].getLabel());
          for (int i = 33; i < 41; i++) {
            menu.addItem(items[i]);
          }
          // Item 98 is added after items 33 to 40 as a toggle that shows Settings.analyzerOn.
          items[98].setEnabled(true);
          items[98].setSelected(Settings.analyzerOn);
          menu.addItem(items[98]);
          items[4].setSubmenu(menu);
          
          menu = new Menu(items[5].getLabel()); int index;
          for (index = 41; index < 47; index++) {
            menu.addItem(items[index]);
          }
          menu.addItem(items[96]);
          menu.addItem(items[97]);
          // The loop leaves index at 47, so the order is 41 to 46, then 96, 97 and 47.
          menu.addItem(items[index]);
          items[5].setSubmenu(menu);
          
          // This is the same cached object that getMenu returns for LANG, so the two views share
          // one menu and its selection.
          items[6].setSubmenu(buildLangMenu());
          
          items[7].setSubmenu(buildSkinMenu());
          
          // Items 38, 35 and 37 are enabled so they show a checked state, and 35 and 37 start from
          // the stored settings.
          items[38].setEnabled(true);
          
          items[35].setEnabled(true);
          items[35].setSelected(Settings.showRemaining);
          // Settings.skinId 0 picks strings[49] and any other value picks strings[48]. The key
          // name for Settings.keyMap[17] is then appended to the label.
          if (Settings.skinId == 0) {
            items[39].setTitle(StringResources.strings[49]);
          } else {
            items[39].setTitle(StringResources.strings[48]);
          }
          items[39].setTitle(String.valueOf(items[39].getLabel()) + ' ' + 
              KeyCaptureItem.keyName(Settings.keyMap[17], false));
          
          // Item 14 is hidden when there is no equalizer, as well as being taken out of its
          // submenu.
          items[14].setVisible(MusicPlayer.eqEnabled);
          
          items[37].setEnabled(true);
          items[37].setSelected(Settings.backlightOn);
        } else {
          menus[0].setSelectedIndex(0);
        } 
        return menus[0];
      } 
      if (contextName.equals("EXIT"))
        return new Menu("EXIT", StringResources.strings[14]); 
      if (contextName.equals("RETN"))
        return new Menu("RETN", StringResources.strings[4]); 
      if (contextName.equals("LANG"))
        return buildLangMenu(); 
      if (contextName.equals("LYRC"))
        return buildLyricsMenu(); 
      Menu menu;
      // All list context menus share slot 1. The previous one is disposed before a new one is
      // built, so only one is kept at a time.
      if (contextName.equals("MITM")) {
        if (menus[1] != null)
        {
          menus[1].dispose();
        }
        (menu = menus[1] = new Menu("MITM", StringResources.strings[68])).addItem(items[48]);
        menu.addItem(items[55]);
        menu.addItem(items[56]);
        menu.addItem(items[57]);
        menu.addItem(items[58]);
        menu.addItem(items[50]);
        menu.addItem(items[51]);
        menu.addItem(items[59]);
        menu.addItem(items[60]);
        menu.addItem(items[52]);
        // The mark and sort submenus hang on items 51 and 50 and are created only once, so later
        // context menus reuse them.
        buildMarkSubmenu();
        buildSortSubmenu();
        return menus[1];
      } 
      if (contextName.equals("MLIB")) {
        if (menus[1] != null)
        {
          menus[1].dispose();
        }
        (menu = menus[1] = new Menu("MLIB", StringResources.strings[68])).addItem(items[48]);
        menu.addItem(items[52]);
        return menus[1];
      } 
      if (contextName.equals("MLST")) {
        if (menus[1] != null)
        {
          menus[1].dispose();
        }
        (menu = menus[1] = new Menu("MLST", StringResources.strings[68])).addItem(items[48]);
        menu.addItem(items[49]);
        menu.addItem(items[57]);
        menu.addItem(items[51]);
        menu.addItem(items[52]);
        buildMarkSubmenu();
        return menus[1];
      } 
      if (contextName.equals("SKIN"))
        return buildSkinMenu(); 
      if (contextName.equals("FLST")) {
        if (menus[1] != null)
        {
          menus[1].dispose();
        }
        (menu = menus[1] = new Menu("FLST", StringResources.strings[68])).addItem(items[48]);
        menu.addItem(items[95]);
        menu.addItem(items[54]);
        menu.addItem(items[49]);
        menu.addItem(items[57]);
        menu.addItem(items[51]);
        menu.addItem(items[52]);
        buildMarkSubmenu();
        return menus[1];
      } 
      if (contextName.equals("EQ"))
        return buildEqMenu(); 
      if (contextName.equals("GRPH"))
        return buildPackMenu(); 
    } 
    return null;
  }
  
  /**
   * Items 64 to 67 go under item 51 the first time. After that the existing submenu is kept.
   */
  private static void buildMarkSubmenu() {
    if (items[51].getSubMenu() == null) {
      Menu menu = new Menu(items[51].getLabel());
      for (int index = 64; index < 68; index++) {
        menu.addItem(items[index]);
      }
      
      items[51].setSubmenu(menu);
    } 
  }
  
  /**
   * Items 61 to 63 go under item 50 the first time. After that the existing submenu is kept.
   */
  private static void buildSortSubmenu() {
    if (items[50].getSubMenu() == null) {
      Menu menu = new Menu(items[50].getLabel());
      for (int index = 61; index < 64; index++) {
        menu.addItem(items[index]);
      }
      
      items[50].setSubmenu(menu);
    } 
  }
  
  /**
   * Items 68 to 74 form the top level. The first loop leaves index at 75, and the submenu under
   * item 71 then takes 75, 85, 76, 77, 78 and 79 in that order, with 85 placed second.
   */
  private static Menu buildLyricsMenu() {
    if (menus[2] == null) {
      (menus[2] = new Menu("LYRC", StringResources.strings[19])).addItem(items[68]);
      int index;
      for (index = 69; index < 75; index++) {
        menus[2].addItem(items[index]);
      }
      // Item 74 is a toggle that starts from Settings.autoLoadLyrics.
      items[74].setEnabled(true);
      items[74].setSelected(Settings.autoLoadLyrics);
      
      Menu menu = new Menu(items[71].getLabel());
      items[index].setEnabled(true);
      menu.addItem(items[index++]);
      items[85].setEnabled(true);
      menu.addItem(items[85]);
      for (; index < 80; index++) {
        items[index].setEnabled(true);
        menu.addItem(items[index]);
      } 
      items[71].setSubmenu(menu);
      
      items[75].setSelected(Settings.autoScroll);
      items[76].setSelected(Settings.wordHighlight);
      items[85].setSelected(Settings.colorFade);
      // Items 77, 78 and 79 act as one choice for Settings.textAlign HCENTER, LEFT and RIGHT. Any
      // other value leaves all three cleared.
      items[77].setSelected(false);
      items[78].setSelected(false);
      items[79].setSelected(false);
      if (Settings.textAlign == Graphics.HCENTER) {
        items[77].setSelected(true);
      } else if (Settings.textAlign == Graphics.LEFT) {
        items[78].setSelected(true);
      } else if (Settings.textAlign == Graphics.RIGHT) {
        items[79].setSelected(true);
      } 
    } else {
      // A cached lyrics menu keeps the checked states it was built with, and only its selection
      // returns to the top.
      menus[2].setSelectedIndex(0);
    } 
    return menus[2];
  }
  
  /**
   * Items 80 to 84 form the top level. Items 82, 83 and 84 get submenus: a preset chooser, and two
   * lists of the custom preset slots. The menu is built once and not refreshed afterwards.
   */
  private static Menu buildEqMenu() {
    if (menus[3] == null) {
      (menus[3] = new Menu("EQ", StringResources.strings[20])).addItem(items[80]);
      for (int index = 81; index < 85; index++) {
        menus[3].addItem(items[index]);
      }
      Menu menu = new Menu(StringResources.strings[97]);
      ChildItem item = null;
      
      // A positive Settings.equalizerPreset n selects presetNames[n - 1], so 1 selects the first
      // built-in preset.
      int selected = Settings.equalizerPreset - 1;
      for (int i = 0; i < presetNames.length; i++) {
        (item = new ChildItem(presetNames[i], presetNames[i], null)).setEnabled(true);
        menu.addItem(item);
        if (i == selected) {
          item.setSelected(true);
        }
      } 
      
      // A negative equalizerPreset selects a custom slot: -1 gives slot 0 and -3 gives slot 2. A
      // value of 0 makes both selected indexes -1, so nothing is checked.
      selected = -Settings.equalizerPreset - 1;
      for (int i = 0; i < Settings.eqCustomPresets.length; i++) {
        if (Settings.eqCustomPresets[i] != null) {
          (item = new ChildItem(String.valueOf(i), Settings.eqCustomPresets[i], null)).setEnabled(true);
          menu.addItem(item);
          if (i == selected) {
            item.setSelected(true);
          }
        } 
      } 
      items[82].setSubmenu(menu);
      
      menu = new Menu(StringResources.strings[98]);
      // Every slot gets an entry, and empty slots get the strings[105] label, so entry positions
      // match slot indices.
      for (int i = 0; i < Settings.eqCustomPresets.length; i++) {
        if (Settings.eqCustomPresets[i] != null) {
          item = new ChildItem(Settings.eqCustomPresets[i]);
        } else {
          item = new ChildItem(StringResources.strings[105]);
        } 
        menu.addItem(item);
      } 
      items[83].setSubmenu(menu);
      
      menu = new Menu(StringResources.strings[77]);
      for (int i = 0; i < Settings.eqCustomPresets.length; i++) {
        if (Settings.eqCustomPresets[i] != null) {
          item = new ChildItem(Settings.eqCustomPresets[i]);
        } else {
          item = new ChildItem(StringResources.strings[105]);
        } 
        menu.addItem(item);
      } 
      items[84].setSubmenu(menu);
    } 
    return menus[3];
  }
  
  /**
   * Items 87 to 90 form the top level, and items 91 to 93 form the submenu under item 89.
   */
  private static Menu buildPackMenu() {
    if (menus[6] == null) {
      (menus[6] = new Menu("GRPH", StringResources.strings[68])).addItem(items[87]); int index;
      for (index = 88; index < 91; index++) {
        menus[6].addItem(items[index]);
      }
      Menu menu = new Menu("Макет");
      for (; index < 94; index++) {
        items[index].setEnabled(true);
        items[index].setSelected(false);
        menu.addItem(items[index]);
      } 
      // Settings.packIndex is used as an offset from item 91, so only 0, 1 and 2 land inside the
      // submenu.
      items[91 + Settings.packIndex].setSelected(true);
      
      items[89].setSubmenu(menu);
    } 
    return menus[6];
  }
  
  /**
   * Offers the default skin, whose path includes TTPod.skinSuffix. When that suffix is empty it
   * also offers a second built-in skin. Then it lists the skin folders found under the root path.
   * Any entry whose value equals Settings.skinName is checked.
   */
  private static Menu buildSkinMenu() {
    if (menus[4] == null) {
      menus[4] = new Menu("SKIN", StringResources.strings[13]);
      
      ChildItem item = new ChildItem("resource://skin/default/skin" + TTPod.skinSuffix + ".xml", StringResources.strings[0], null);
      item.setEnabled(true);
      if (item.getValue().equals(Settings.skinName)) {
        item.setSelected(true);
      }
      menus[4].addItem(item);
      
      if (TTPod.skinSuffix.length() == 0) {
        item = new ChildItem("resource://skin/M8/skin.xml", "M8", null);
        item.setEnabled(true);
        if (item.getValue().equals(Settings.skinName)) {
          item.setSelected(true);
        }
        menus[4].addItem(item);
      } 
      String dir = String.valueOf(Settings.rootPath) + "skin/";
      FileConnection fc = null;
      
      Enumeration entries;
      try {
        // If opening, listing or closing fails, only the built-in skins are offered, and the menu
        // stays cached without a rescan.
        fc = (FileConnection)Connector.open(dir, Connector.READ);
        entries = fc.list();
        fc.close();
      } catch (Exception ex) {
        try {
          if (fc != null) {
            fc.close();
          }
        } catch (Exception e) {
        }
        return menus[4];
      } 
      while (entries.hasMoreElements()) {
        String name;
        // Only directory entries, whose names end in "/", count as skins. "dark/" becomes the path
        // dir + "dark/skin.xml" with the label "dark".
        if ((name = (String)entries.nextElement()).endsWith("/")) {
          item = new ChildItem(String.valueOf(dir) + name + "skin.xml", name.substring(0, name.length() - 1), null);
          item.setEnabled(true);
          if (item.getValue().equals(Settings.skinName)) {
            item.setSelected(true);
          }
          menus[4].addItem(item);
        } 
      } 
    } else {
      menus[4].setSelectedIndex(0);
    } 
    return menus[4];
  }
  
  /**
   * Offers two built-in language files, then every .lng file in the lang folder under the root
   * path. The entry whose value equals Settings.langName is checked.
   */
  private static Menu buildLangMenu() {
    if (menus[5] == null) {
      menus[5] = new Menu("LANG", StringResources.strings[12]);
      
      ChildItem item = new ChildItem("resource://lang/zh.lng", "Русский", null);
      item.setEnabled(true);
      if (item.getValue().equals(Settings.langName)) {
        item.setSelected(true);
      }
      menus[5].addItem(item);
      
      item = new ChildItem("resource://lang/eng.lng", "Английский", null);
      item.setEnabled(true);
      if (item.getValue().equals(Settings.langName)) {
        item.setSelected(true);
      }
      menus[5].addItem(item);
      
      String dir = String.valueOf(Settings.rootPath) + "lang/";
      FileConnection fc = null;
      
      Enumeration entries;
      try {
        fc = (FileConnection)Connector.open(dir, Connector.READ);
        // The filter passes only names ending in .lng, and the false argument leaves hidden files
        // out.
        entries = fc.list("*.lng", false);
        fc.close();
      } catch (Exception ex) {
        try {
          if (fc != null) {
            fc.close();
          }
        } catch (Exception e) {
        }
        return menus[5];
      } 
      while (entries.hasMoreElements()) {
        String name = (String)entries.nextElement();
        // The label drops everything from the last dot, so "fr.lng" is shown as "fr".
        item = new ChildItem(String.valueOf(dir) + name, name.substring(0, name.lastIndexOf('.')), null);
        item.setEnabled(true);
        if (item.getValue().equals(Settings.langName)) {
          item.setSelected(true);
        }
        menus[5].addItem(item);
      } 
    } else {
      menus[5].setSelectedIndex(0);
    } 
    return menus[5];
  }
  
  /**
   * Call this after string resources and Settings.keyMap are loaded. Afterwards every cached menu
   * is rebuilt on its next request, with fresh labels and fresh item states.
   */
  public static void reset() {
    for (int i = 0; i < menus.length; i++)
    {
      if (menus[i] != null) {
        menus[i].dispose();
        menus[i] = null;
      } 
    }
    // Some labels end with a key name. Items 17 and 18 show the same keys as items 19 and 20,
    // keyMap[3] and keyMap[2], with bit 0x10000 added before naming.
    items = new ChildItem[] { new ChildItem(StringResources.strings[6]), new ChildItem(StringResources.strings[7]), new ChildItem(StringResources.strings[8]), new ChildItem(StringResources.strings[9]), new ChildItem(StringResources.strings[10]), new ChildItem(StringResources.strings[11]), new ChildItem(StringResources.strings[12]), new ChildItem(StringResources.strings[13]), new ChildItem(StringResources.strings[14]), new ChildItem(StringResources.strings[15]), 
        new ChildItem(StringResources.strings[16]), new ChildItem(String.valueOf(StringResources.strings[17]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[9], false)), new ChildItem(String.valueOf(StringResources.strings[18]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[10], false)), new ChildItem(String.valueOf(StringResources.strings[19]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[11], false)), new ChildItem(String.valueOf(StringResources.strings[20]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[12], false)), new ChildItem(String.valueOf(StringResources.strings[21]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[0], false)), new ChildItem(String.valueOf(
              StringResources.strings[23]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[1], false)), new ChildItem(String.valueOf(
              StringResources.strings[27]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[3] | 0x10000, false)), new ChildItem(String.valueOf(
              StringResources.strings[26]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[2] | 0x10000, false)), new ChildItem(String.valueOf(
              StringResources.strings[25]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[3], false)), new ChildItem(String.valueOf(
              StringResources.strings[24]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[2], false)), new ChildItem(String.valueOf(
              StringResources.strings[28]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[13], false)), new ChildItem(String.valueOf(
              StringResources.strings[29]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[14], false)), 
        new ChildItem(StringResources.strings[32]), new ChildItem(StringResources.strings[30]), new ChildItem(StringResources.strings[31]), new ChildItem(StringResources.strings[33]), new ChildItem(StringResources.strings[34]), new ChildItem(StringResources.strings[35]), new ChildItem(StringResources.strings[36]), new ChildItem(StringResources.strings[37]), new ChildItem(StringResources.strings[38]), new ChildItem(StringResources.strings[39]), new ChildItem(String.valueOf(StringResources.strings[40]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[5], false)), new ChildItem(String.valueOf(
              StringResources.strings[42]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[6], false)), new ChildItem(String.valueOf(
              StringResources.strings[44]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[15], false)), new ChildItem(String.valueOf(
              StringResources.strings[45]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[8], false)), new ChildItem(String.valueOf(
              StringResources.strings[46]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[16], false)), new ChildItem(String.valueOf(
              StringResources.strings[47]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[7], false)), new ChildItem(String.valueOf(
              StringResources.strings[49]) + ' ' + KeyCaptureItem.keyName(Settings.keyMap[17], false)), new ChildItem(StringResources.strings[50]), new ChildItem(StringResources.strings[51]), new ChildItem(StringResources.strings[19]), new ChildItem(StringResources.strings[52]), new ChildItem(StringResources.strings[53]), new ChildItem(StringResources.strings[54]), new ChildItem(StringResources.strings[55]), new ChildItem(StringResources.strings[56]), new ChildItem(StringResources.strings[4]), new ChildItem(StringResources.strings[69]), new ChildItem(StringResources.strings[70]), new ChildItem(StringResources.strings[71]), new ChildItem(StringResources.strings[72]), new ChildItem(StringResources.strings[16]), new ChildItem(StringResources.strings[74]), new ChildItem(StringResources.strings[75]), new ChildItem(StringResources.strings[76]), new ChildItem(StringResources.strings[77]), new ChildItem(StringResources.strings[78]), new ChildItem(StringResources.strings[79]), new ChildItem(StringResources.strings[80]), new ChildItem(StringResources.strings[81]), new ChildItem(StringResources.strings[82]), new ChildItem(StringResources.strings[83]), new ChildItem(StringResources.strings[84]), new ChildItem(StringResources.strings[85]), new ChildItem(StringResources.strings[86]), new ChildItem(StringResources.strings[87]), new ChildItem(StringResources.strings[91]), new ChildItem(StringResources.strings[92]), new ChildItem(StringResources.strings[93]), new ChildItem(StringResources.strings[101]), new ChildItem(StringResources.strings[36]), new ChildItem(StringResources.strings[78]), new ChildItem(StringResources.strings[89]), new ChildItem(StringResources.strings[154]), new ChildItem(StringResources.strings[153]), new ChildItem(StringResources.strings[103]), new ChildItem(StringResources.strings[102]), new ChildItem(StringResources.strings[104]), new ChildItem(StringResources.strings[95]), new ChildItem(StringResources.strings[96]), new ChildItem(StringResources.strings[97]), new ChildItem(StringResources.strings[98]), new ChildItem(StringResources.strings[77]), new ChildItem(StringResources.strings[166]), new ChildItem("Баланс звука"), new ChildItem("Инфо"), new ChildItem("Новый"), new ChildItem("Режим Макета"), new ChildItem("43Установить окно на задний план"), new ChildItem("Слева"), new ChildItem("Центр"), new ChildItem("Черепица"), 
        new ChildItem("Прочный"), new ChildItem(StringResources.strings[21]), new ChildItem(StringResources.strings[167]), new ChildItem(StringResources.strings[168]), new ChildItem(StringResources.strings[169]) };
  }
}
