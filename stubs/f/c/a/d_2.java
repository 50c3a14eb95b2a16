package f.c.a;

import org.json.simple.JSONObject;

/**
 * Stand-in for the bundled JSON library's object type: a json-simple JSONObject (a HashMap).
 */
public class d_2 extends JSONObject {
}
