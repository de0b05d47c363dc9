package yaml;

import java.io.Reader;

import org.yaml.snakeyaml.Yaml;

/**
 * Loads one YAML document (maps, lists and scalars); SnakeYAML does the work.
 */
public final class YamlLoader {

    public Object load(Reader reader) {
        return new Yaml().load(reader);
    }
}
