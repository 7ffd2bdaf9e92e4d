/*
 * Tests EntityHeaderParser.parseEntityHeader, which turns one header line, CRLF included, into a
 * typed EntityHeader. A known name yields its own type, matched without regard to case as the
 * lowercase content-type shows. Any other name yields an ExtensionEntityHeader, and a value that
 * does not fit its header throws ParseException.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentTypeEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;
import com.normetro.mimemessage.entityheaders.ExtensionEntityHeader;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.text.ParseException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EntityHeaderParserTest {

    @Test
    void contentTypeWithParameters() throws ParseException {
        // assertInstanceOf both checks the type and answers the header cast to it.
        ContentTypeEntityHeader ct = assertInstanceOf(ContentTypeEntityHeader.class,
                EntityHeaderParser.parseEntityHeader("content-type: application/sdp; charset=UTF-8; name=\"cam 1\"\r\n"));

        assertEquals("application", ct.getType());
        assertEquals("sdp", ct.getSubType());
        assertEquals("UTF-8", ct.getParameters().getValueAsString("charset"));
        // A quoted parameter value keeps its quotes, so name reads back as "\"cam 1\"".
        assertEquals("\"cam 1\"", ct.getParameters().getValueAsString("name"));
    }

    @Test
    void unknownHeaderIsAnExtension() throws Exception {
        // Two spaces before the value and one after it: the value is trimmed at both ends, as the
        // assertion on m_value shows.
        EntityHeader h = EntityHeaderParser.parseEntityHeader("X-Camera:  front door \r\n");

        assertInstanceOf(ExtensionEntityHeader.class, h);
        assertEquals("X-Camera", field(h, EntityHeader.class, "m_name"));
        assertEquals("front door", field(h, ExtensionEntityHeader.class, "m_value"));
    }

    /** Nothing outside the parser reads an extension header's name and value: read its fields. */
    private static Object field(Object header, Class<?> declaring, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on that exact class, which is why m_name is
        // looked up on EntityHeader and m_value on ExtensionEntityHeader.
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(header);
    }

    @Test
    void malformedHeaderIsRejected() {
        assertThrows(ParseException.class, () -> EntityHeaderParser.parseEntityHeader("Content-Length: many\r\n"));
        // 2147483648 is Integer.MAX_VALUE + 1, so a Content-Length that overflows int is rejected
        // rather than wrapped.
        assertThrows(ParseException.class, () -> EntityHeaderParser.parseEntityHeader("Content-Length: 2147483648\r\n"));
    }
}
