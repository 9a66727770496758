/*
 * Checks how server replies are turned into JSON text, and that OKHttpRequest's
 * encodeResponseToJson and IonRequest's agree. JSON passes through, key=value text becomes an
 * object, and text with no pair is rejected.
 */
package com.elvalio.api.fileApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodeResponseToJsonTest {

    /**
     * Parses the returned text, so a result that is not a JSON object fails the test.
     */
    private static JSONObject encode(String response) throws JSONException {
        return new JSONObject(OKHttpRequest.encodeResponseToJson(response));
    }

    @Test
    public void jsonObjectIsKeptAndArrayGivesItsFirstObject() throws JSONException {
        assertEquals(106, encode("{\"status\":106,\"nonce\":\"n1\"}").getInt("status"));
        // An array gives only its first object.
        assertEquals("first", encode("[{\"name\":\"first\"},{\"name\":\"second\"}]").getString("name"));
    }

    @Test
    public void keyValueLinesBreaksAndCommasGiveAnObject() throws JSONException {
        // Pairs are split at newlines, <br>, <br/> and commas; spaces around = are trimmed and
        // values stay strings, so status is "0", not 0.
        JSONObject json = encode("status=0\nnonce = abc<br>file=a.jpg, size=12<br/>");
        assertEquals("0", json.getString("status"));
        assertEquals("abc", json.getString("nonce"));
        assertEquals("a.jpg", json.getString("file"));
        assertEquals("12", json.getString("size"));
    }

    @Test
    public void repeatedKeyGivesAnArray() throws JSONException {
        // The same key three times gives an array in reply order, so index 2 is c.
        JSONObject json = encode("file=a\nfile=b\nfile=c");
        assertEquals(3, json.getJSONArray("file").length());
        assertEquals("c", json.getJSONArray("file").getString(2));
    }

    @Test
    public void textWithNoPairIsRejected() {
        // Plain text with no = is an error, not an empty object.
        assertThrows(JSONException.class, () -> OKHttpRequest.encodeResponseToJson("internal server error"));
    }

    @Test
    public void ionRequestsCopyGivesPairsAndRepeatedKeysAndRejectsOtherText() throws JSONException {
        JSONObject json = new JSONObject(IonRequest.encodeResponseToJson("status=0<br>name=a,name=b"));
        assertEquals("0", json.getString("status"));
        assertEquals("b", json.getJSONArray("name").getString(1));
        assertEquals(7, new JSONObject(IonRequest.encodeResponseToJson("{\"status\":7}")).getInt("status"));
        assertThrows(JSONException.class, () -> IonRequest.encodeResponseToJson("no pairs here"));
    }
}
