/*
 * Collects several headers under one name in an ordered linked list and encodes them as one
 * header. Callers add, remove or splice headers into the list. encodeBody joins each element's
 * body with commas. encode emits only "name:" for an empty list, concatenates each element's full
 * encoding for an ExtensionHeaderList, and otherwise hands off to RTSPHeader.encode.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.Header;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class RTSPHeaderList extends RTSPHeader {
    /**
     * Holds the headers in insertion order. getList returns this same list, so edits made through
     * it change what is encoded.
     */
    protected List<Header> m_hlist;

    public RTSPHeaderList(String name) {
        super(name);
        this.m_hlist = new LinkedList<Header>();
    }

    public RTSPHeaderList() {
        this.m_hlist = new LinkedList<Header>();
    }

    public void add(Header header) {
        m_hlist.add(header);
    }

    public Header getFirst() {
        // Throws IndexOutOfBoundsException when the list is empty, so check isEmpty first.
        return m_hlist.get(0);
    }

    public boolean isEmpty() {
        return m_hlist.isEmpty();
    }

    public void removeFirst() {
        if (m_hlist.size() == 0) {
            return;
        } else {
            m_hlist.remove(0);
        }
    }

    public void removeLast() {
        if (m_hlist.size() == 0) {
            return;
        } else {
            m_hlist.remove(m_hlist.size() - 1);
        }
    }

    public void clear() {
        m_hlist.clear();
    }

    public void concatenate(RTSPHeaderList list, boolean top) {
        // Passing the same list is rejected because inserting into a list while iterating it
        // throws ConcurrentModificationException.
        if (list == this) throw new IllegalArgumentException("SIPHeaderList concatenation: Cannot concatenate the list with itself");
        if (top) {
            // With top set, the other list's headers keep their order at the front: [A,B]
            // concatenated with [C,D] gives [C,D,A,B].
            int index = 0;
            for (Header header : list.m_hlist) {
                m_hlist.add(index, header);
                ++index;
            }
        } else {
            for (Header header : list.m_hlist) {
                m_hlist.add(header);
            }
        }
    }

    public List<Header> getList() {
        return m_hlist;
    }


    @Override
    protected String encodeBody() {
        StringBuilder encoding = new StringBuilder();
        ListIterator<Header> iterator = m_hlist.listIterator();

        while (true) {
            // Needs at least one header, since next() on an empty list throws
            // NoSuchElementException, and every element must be an RTSPHeader. Commas go only
            // between bodies, so bodies a and b give "a,b".
            RTSPHeader header = (RTSPHeader) iterator.next();

            encoding.append(header.encodeBody());

            if (!iterator.hasNext()) {
                return encoding.toString();
            }

            encoding.append(",");
        }
    }

    @Override
    public String encode() {
        if (m_hlist.isEmpty()) {
            return m_name + ":";
        }

        StringBuilder encoding = new StringBuilder();
        // Extension lists write each element's own full encoding back to back, with no separator
        // and without this list's name.
        if (this instanceof ExtensionHeaderList) {
            ListIterator<Header> li = m_hlist.listIterator();

            while (li.hasNext()) {
                Header header = li.next();

                encoding.append(header.encode());
            }


            return encoding.toString();
        } else {
            return super.encode();
        }
    }
}
