// Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.MetaDataControl, which MicroEmulator lacks.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/** The media's descriptive data by key ("title", "artist", "author", "album", "genre"...). */
public interface MetaDataControl extends Control {
    String getKeyValue(String key);
}
