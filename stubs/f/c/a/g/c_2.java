package f.c.a.g;

import f.c.a.d_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the bundled JSON library's parser: hands on to json-simple's JSONParser, making
 * every JSON object a d_2.
 */
public class c_2 {

    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        public Map createObjectContainer() {
            return new d_2();
        }

        public List creatArrayContainer() {
            return new ArrayList();
        }
    };

    public Object a(String text) throws ParseException {
        return new JSONParser().parse(text, CONTAINERS);
    }
}
