/*
 * Feeds INI text straight to IniResources.load by overriding readResource. It then checks line
 * endings, section handling, the markers returned for missing or bad lookups, ${} expansion and
 * byte decoding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class IniResourcesTest {

    static IniResources read(final byte[] text) throws IOException {
        // The override returns the given bytes for any resource name, so load needs no MIDlet and
        // null is passed.
        IniResources ini = new IniResources() {
            public byte[] readResource(String resource) {
                return text;
            }
        };
        ini.load(null, "/res/en.ini");
        return ini;
    }

    static IniResources read(String text) throws IOException {
        return read(text.getBytes("UTF-8"));
    }

    @Test
    public void lfAndCrlfLinesReadTheSame() throws IOException {
        String text = "[menu]\nstart = Play\n\nexit = Quit\n";
        IniResources lf = read(text);
        IniResources crlf = read(text.replace("\n", "\r\n"));
        assertEquals("Play", lf.get("menu.start"));
        assertEquals("Quit", lf.get("menu.exit"));
        assertArrayEquals(lf.getValues("menu"), crlf.getValues("menu"));
    }

    @Test
    public void sectionsAndMarkers() throws IOException {
        // Keys under version and ignore come back as null markers. A line without = is kept,
        // trailing space included, as the section's first value, which puts k at index 1. The
        // unterminated last line still counts.
        IniResources ini = read("header\n[version]\nv = 1\n[ignore]\nx = 2\n[menu]\nplain line \nk = v\n[last]\nend = yes");
        assertEquals("null: version.v", ini.get("version.v"));
        assertEquals("null: ignore[0]", ini.getValueAt("ignore", 0));
        assertEquals("null: menu.none", ini.get("menu.none"));
        assertEquals("error: null", ini.get(null));
        assertEquals("plain line ", ini.get("menu"));
        assertEquals("v", ini.getValueAt("menu", 1));
        assertEquals("out: menu[2]", ini.getValueAt("menu", 2));
        assertEquals("error: menu[-1]", ini.getValueAt("menu", -1));
        assertEquals("yes", ini.get("last.end"));
        assertArrayEquals(new String[] {"null: none"}, ini.getValues("none"));
    }

    @Test
    public void propertiesExpand() throws IOException {
        // Unknown properties expand to nothing, and an unclosed ${ stays as written.
        IniResources ini = read("[t]\nfile = ${app.locale}.png\ngone = a${unknown}b\nopen = a${b");
        assertEquals("en.png", ini.get("t.file"));
        assertEquals("ab", ini.get("t.gone"));
        assertEquals("a${b", ini.get("t.open"));
    }

    @Test
    public void utf8IsDecodedAndOtherBytesFallBack() throws IOException {
        assertEquals("caf\u00e9 \u20ac", read("[t]\nw = caf\u00e9 \u20ac").get("t.w"));
        // A Latin-1 é is not valid UTF-8, so the value is expected in the platform's default
        // decoding. substring(8) skips the eight characters before the value.
        byte[] latin1 = "[t]\nw = caf\u00e9".getBytes("ISO-8859-1");
        assertEquals(new String(latin1).substring(8), read(latin1).get("t.w"));
    }
}
