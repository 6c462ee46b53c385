package com.torletro.dms.access;

import java.util.Vector;

final class HeaderList extends Vector<HttpHeader> {

    public final boolean hasHeader(String s) {
        for(int i = 0; i < size(); i++) {
            HttpHeader httpheader = get(i);
            if(httpheader.name.toLowerCase().equals(s.toLowerCase()))
                return true;

        }

        return false;
    }

    public final HttpHeader getHeader(String s) {
        for(int i = 0; i < size(); i++) {
            HttpHeader httpheader = get(i);
            if(httpheader.name.toLowerCase().equals(s.toLowerCase()))
                return httpheader;
        }

        return null;
    }

    public final void removeHeader(String s) {
        for(int i = 0; i < size(); i++) {
            HttpHeader httpheader = get(i);
            if(httpheader.name.toLowerCase().equals(s.toLowerCase()))
                super.remove(i);
        }
    }

    public final String[] getHeaderNames() {
        if(isEmpty())
            return null;
        Vector vector = new Vector();
        for(int i = 0; i < size(); i++) {
            HttpHeader httpheader = get(i);
            vector.add(httpheader.name);
        }

        String as[] = new String[size()];
        return (String[]) vector.toArray(as);
    }

    public HeaderList() {
    }
}
