package yamlreader;

import java.io.StringReader;

/**
 * Reads YAML text held in a string.
 */
public final class YamlStringReader extends StringReader {

    public YamlStringReader(String text) {
        super(text);
    }
}
