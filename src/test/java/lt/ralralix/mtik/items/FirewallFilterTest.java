/*
 * Unit tests, without Robolectric, of how FirewallFilter reads a newline-separated API reply into
 * parameters and derives isActive and isEnabled from them.
 */
package lt.ralralix.mtik.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirewallFilterTest {

    @Test
    public void readsKeyValueLinesOfAnApiReply() {
        // The "\r" before the newline is not part of the comment value, and invalid=false with
        // disabled=true reads as active but not enabled.
        FirewallFilter filter = new FirewallFilter("!re\n=.id=*2\n=comment=Kids LAN\r\n=disabled=true\n=invalid=false\n.tag=3");

        assertEquals("*2", filter.getParam(".id"));
        assertEquals("Kids LAN", filter.getParam("comment"));
        assertTrue(filter.isActive());
        assertFalse(filter.isEnabled());
    }

    @Test
    public void parsingKeepsEmptyAndEqualsHoldingValuesAndSkipsOtherLines() {
        // Only lines starting with "=" are read, so ".tag=comment=x" neither sets comment to "x"
        // nor gives .tag a value.
        FirewallFilter filter = new FirewallFilter("=comment=\n=time=a=b\n.tag=comment=x\n\n=action=drop");

        assertEquals("", filter.getParam("comment"));
        assertEquals("a=b", filter.getParam("time"));
        assertEquals("", filter.getParam(".tag"));
        assertEquals("drop", filter.getParam("action"));
    }

    @Test
    public void missingKeysReadEmptyInactiveAndEnabled() {
        FirewallFilter filter = new FirewallFilter((String) null);

        assertEquals("", filter.getParam("comment"));
        assertFalse(filter.isActive());
        assertTrue(filter.isEnabled());
    }
}
