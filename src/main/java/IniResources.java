import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Resource buddy class: read locale specific resources from INI file into
 * a set of String arrays where each array stores the entries of a section.
 */
public class IniResources {
    /**
     * Maps a section name to its entries, kept as raw "key = value" or plain lines after property
     * expansion.
     */
    public Hashtable sections = new Hashtable();
    public StringBuffer buffer = new StringBuffer();
    public String locale = null;

    /**
     * Constructs an empty resource buddy.
     */
    public IniResources() {}

    /**
     * Constructs a resource buddy and loads resources from given resource file.
     *
     * @param midlet the MIDlet whose properties to use.
     * @param name the resource filename.
     */
    public IniResources(MIDlet midlet, String name) throws IOException {
        load(midlet, name);
    }

    /**
     * Loads a new resource file.
     *
     * @param midlet the MIDlet whose properties to use.
     * @param name the resource filename.
     */
    public void load(MIDlet midlet, String name) throws IOException {
        int start = 0, end = 0;
        String line = null, section = null;
        Vector entries = new Vector();
        String[] result = null;
        String resource = null;

        // read file contents and determine locale
        resource = readText(name);
        // The locale is the file name without path or extension, e.g. "/res/en.ini" gives "en".
        // expandProperties uses it for ${app.locale}.
        locale = baseName(name);

        // read resource file line by line
        while (true) {
            // read next line
            end = resource.indexOf("\n", end);
            // A line ends before its newline, and a CR before the newline is dropped, so LF and
            // CRLF files read the same. The final line has no newline and runs to the end of the text.
            line = resource.substring(start, (end == -1 ? resource.length() : end));
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);

            // add the last line of the file to the open section
            if (section != null && end == -1 && line != null &&
                line.trim().length() > 0) {
                entries.addElement(expandProperties(line, midlet));
            }

            // handle section closing/opening or new property
            if ((line.startsWith("[") && line.endsWith("]")) || end == -1) {

                // handle section closing series
                if (section != null && entries.size() > 0) {

                    // copy data to String array
                    result = new String[entries.size()];
                    entries.copyInto(result);

                    // close section
                    sections.put(section, result);
                    entries = new Vector();
                }

                // eof reached?
                if (end == -1) {
                    break;
                }

                // handle section opening series; [version] and [ignore]
                // sections are skipped
                if (line.equals("[version]") || line.equals("[ignore]")) {
                    // Lines in skipped sections are dropped because section stays null.
                    section = null;
                } else {
                    section = line.substring(1, line.length()-1);
                    entries = new Vector();
                }
            } else {

                // handle property series (ignore when no section opened)
                if (section != null && line != null && line.trim().length() > 0) {
                    entries.addElement(expandProperties(line, midlet));
                }
            }

            // increase cursors
            end++;
            start = end;
        }
    }

    /**
     * Keeps the text between the last '/' and the first '.' after it, e.g. "a/b.c.d" gives "b".
     */
    public String baseName(String s) {
        // remove path and extension
        if (s.indexOf('/') != -1) {
            s = s.substring(s.lastIndexOf('/')+1, s.length());
        }
        if (s.indexOf('.') != -1) {
            s = s.substring(0, s.indexOf('.'));
        }

        return s;
    }

    /**
     * Decodes UTF-8 by hand for 1 to 3 byte sequences. A stray continuation byte, a 4-byte lead,
     * or a truncated or malformed sequence makes the whole file fall back to the platform default
     * encoding, and that path does not skip the header.
     */
    public String readText(String resource) throws IOException {
        byte[] buf = readResource(resource);

        if (buf == null) {
            throw new IOException("resource not found: " + resource);
        }

        int len = buf.length,  ndx = 0, idx = 0, val;
        char[] ret = new char[len];

        while (ndx < len) {
            switch ((val = (buf[ndx] & 0xFF)) >> 4) {
                // single byte (ASCII)
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    ndx++;
                    ret[idx++] = (char) val;
                    continue;

                    // start of 2 byte sequence
                case 12: case 13:
                    ndx += 2;
                    if (ndx > len) {
                        return new String(buf, 0, len);
                    } else {
                        // b2 is a signed byte, but masking with 0xC0 and 0x3F makes the sign
                        // irrelevant.
                        int b2 = buf[ndx - 1];
                        if ((b2 & 0xC0) != 0x80) {
                            return new String(buf, 0, len);
                        }
                        // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                        ret[idx++] = (char) (((val & 0x1F) << 6) | (b2 & 0x3F));
                    }
                    continue;

                    // start of 3 byte sequence
                case 14:
                    ndx += 3;
                    if (ndx > len) {
                        return new String(buf, 0, len);
                    } else {
                        int b2 = buf[ndx - 2];
                        int b3 = buf[ndx - 1];
                        if (((b2 & 0xC0) != 0x80) || ((b3 & 0xC0) != 0x80)) {
                            return new String(buf, 0, len);
                        }
                        ret[idx++] = (char) (((val & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
                    }
                    continue;

                default:
                    // not UTF-8: fall back to the default encoding
                    return new String(buf, 0, len);
            }
        }

        // skip header up to first section (if any)
        for (ndx = 0; ndx < idx; ndx++) {
            if (ret[ndx] == '[') {
                break;
            }
        }

        return new String(ret, ndx, idx - ndx);
    }

    /**
     * Returns null both when the resource is missing and when reading fails, so a partial read is
     * never returned.
     */
    public byte[] readResource(String resource) {
        ByteArrayOutputStream os = null;
        InputStream is = null;
        byte[] ret = null;

        try {
            is = getClass().getResourceAsStream(resource);
            if (is != null) {
                os = new ByteArrayOutputStream();
                for (int val = is.read(); val >= 0; val = is.read()) {
                    os.write(val);
                }
                ret = os.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * "${key}" becomes the MIDlet app property of that name. If no such property exists,
     * app.locale becomes the locale and any other key is dropped. E.g. "file=${app.locale}.png"
     * with locale "en" gives "file=en.png". This shares the buffer field between calls.
     */
    public String expandProperties(String line, MIDlet midlet) {
        int ndx = 0, i1 = -1, i2 = -1, s1 = -1, s2 = -1;
        String key = null, val = null;

        // reset buffer
        buffer.setLength(0);

        // expand midlet property references
        while ((s1 = line.indexOf("${", ndx)) != -1) {
            buffer.append(line.substring(ndx, s1));
            if ((s2 = line.indexOf("}", s1)) != -1) {
                key = line.substring(s1+2, s2);
                if (midlet != null && midlet.getAppProperty(key) != null) {
                    buffer.append(midlet.getAppProperty(key));
                } else if (key.equals("app.locale")) {
                    buffer.append(locale);
                }
                ndx = s2 + 1;
            } else {
                ndx = s1;
                break;
            }
        }

        // append the remaining text
        buffer.append(line.substring(ndx));

        return buffer.toString();
    }

    /**
     * Returns value associated with 'section.key' notation. Note that the
     * value for the first matched property will be returned.
     *
     * @param key in the section.key notation.
     * @return the property value.
     */
    public String get(String key) {
        // Failures come back as strings prefixed "null:" or "error:", never as null. The key is
        // split at the first '.', so section names cannot contain one but property names can. A
        // key without '.' returns the first entry of that section. E.g. "menu.start" with entry
        // "start = Play" gives "Play".
        String section = null;
        String prop = null;
        String[] entry = null;

        try {
            if (key == null) {
                throw new NullPointerException("key is null");
            }

            // handle unscoped references
            if (key.indexOf(".") == -1) {
                return getValueAt(key, 0);
            }

            // split section and property key
            section = key.substring(0, key.indexOf("."));
            prop = key.substring(key.indexOf(".") + 1, key.length());
            if (sections.get(section) == null) {
                return "null: " + key;
            }

            // scan for key
            entry = (String[]) sections.get(section);
            for (int ndx = 0; ndx < entry.length; ndx++) {
                if (entry[ndx].indexOf("=") != -1 &&
                    entry[ndx].substring(0, entry[ndx].indexOf("=")).trim().equals(prop)) {
                    return (entry[ndx].substring(entry[ndx].indexOf("=") + 1, entry[ndx].length())).trim();
                }
            }
        } catch (Exception e) {
            return "error: " + key;
        }

        return "null: " + key;
    }

    /**
     * Returns value at given index in the section.
     *
     * @param section the section.
     * @param ndx zero based index of entry to match.
     * @return the item value at given index.
     */
    public String getValueAt(String section, int ndx) {
        // Entries without '=' are returned whole and untrimmed; others yield the trimmed text
        // after the first '='. A negative index ends in "error:".
        String[] entry = null;

        try {
            if (section == null) {
                throw new NullPointerException("key is null");
            }

            // look up the section
            if (sections.get(section) == null) {
                return "null: " + section + "[" + ndx + "]";
            }

            entry = (String[]) sections.get(section);
            if (ndx >= entry.length) {
                return "out: " + section + "[" + ndx + "]";
            }
            if (entry[ndx].indexOf("=") == -1) {
                return entry[ndx];
            } else {
                return entry[ndx].substring(entry[ndx].indexOf("=") + 1, entry[ndx].length()).trim();
            }
        } catch (Exception e) {
            return "error: " + section + "[" + ndx + "]";
        }
    }

    /**
     * Returns array with all values associated with a section.
     *
     * @param section the section key.
     * @return an array of String containing all values for given section.
     */
    public String[] getValues(String section) {
        // Returns the stored array itself, so changing it changes the section. A missing section
        // gives a one-element array holding a "null:" marker.
        try {
            if (section == null) {
                throw new NullPointerException("key is null");
            }

            // look up the section
            if (sections.get(section) == null) {
                return new String[] { "null: " + section };
            }

            // return the stored values
            return (String[]) sections.get(section);
        } catch (Exception e) {
            return new String[] { "error: " + section };
        }
    }

}
