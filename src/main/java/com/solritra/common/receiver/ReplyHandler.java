/*
 * Base class for reply handlers that decides whether a message applies by testing it against a
 * list of ReplyMessageFilter objects. createFilters splits a semicolon-separated configuration
 * string into entries, and createMessageFilters turns each entry into a filter via
 * parseSubFilterExp. isApplicable then walks the resulting VArray. Handler ID, description, order
 * and type are plain properties held for callers.
 */
package com.solritra.common.receiver;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.Numbers;
import com.solritra.common.lib.Parser;
import com.solritra.common.lib.VArray;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.logging.Errors;
import com.solritra.common.regexp.MatcherException;

public abstract class ReplyHandler extends CRMObject implements IReplyHandler {
    public static final int NOT_HANDLED = 1;
    public static final int HANDLED_CONTINUE = 2;
    public static final int HANDLED = 3;
    private long handlerID;
    private String description;
    private long handleOrder;
    private int handleType;
    /**
     * Holds ReplyMessageFilter elements, since isApplicable casts each element to that type. It
     * must be assigned before isApplicable is called.
     */
    protected VArray messageFilters;
    private static final char listSep = ';';
    private static final String EMPTY_LIST = "none";

    public long getHandlerID() {
        return this.handlerID;
    }

    public void setHandlerID(long id) {
        this.handlerID = id;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public long getHandleOrder() {
        return this.handleOrder;
    }

    public void setHandleOrder(long o) {
        this.handleOrder = o;
    }

    public int getHandleType() {
        return this.handleType;
    }

    public void setHandleType(int type) {
        this.handleType = type;
    }

    @Override
    public boolean isApplicable(IReplyHandlerMatchInfo msg) {
        // Filters are OR-ed: the first filter that matches returns true and later filters are not
        // tried, so the match result left on msg comes from that filter.
        for (int i = 0; i < this.messageFilters.size(); i++) {
            ReplyMessageFilter filter = (ReplyMessageFilter)this.messageFilters.elementAt(i);
            if (filter.isApplicable(msg)) {
                return true;
            }
        }

        return false;
    }

    public String getInfo() {
        return getClass().getName();
    }

    public static VArray createFilters(String stringInput) {
        VArray filterStrings = null;
        // Null, empty or "none" (in any case) yields an empty list, which createMessageFilters
        // then rejects with IllegalArgumentException.
        if (stringInput == null || stringInput.length() == 0 || stringInput.equalsIgnoreCase(EMPTY_LIST)) {
            filterStrings = new VArray();
        } else {
            filterStrings = Parser.getTokenList(stringInput, listSep);
        }

        return createMessageFilters(filterStrings);
    }

    public static VArray createMessageFilters(VArray arrayInput) {
        VArray filters = new VArray();
        // One malformed entry rejects the whole list; no partial filter list is returned.
        if (arrayInput != null && arrayInput.size() != 0) {
            for(int i = 0; i < arrayInput.size(); ++i) {
                if (!parseSubFilterExp(filters, (String)arrayInput.elementAt(i))) {
                    throw new IllegalArgumentException("Bad mail filter system parameter");
                }
            }

            return filters;
        } else {
            throw new IllegalArgumentException("Bad mail filter system parameter");
        }
    }

    // Parses "field(range)~expression"; the "(range)" part is optional.
    private static boolean parseSubFilterExp(VArray filters, String subFilter) {
        // Only the first '~' splits the entry, so the expression after it may itself contain '~'.
        int atIndex = subFilter.indexOf('~');
        if (atIndex == -1) {
            return false;
        } else {
            // For "subject(20)~urgent", section is "subject(20)" with '(' at 7 and ')' at 10, so
            // range is read from "20", the field becomes "subject" and the keyword "urgent".
            String section = subFilter.substring(0, atIndex).trim();
            // A '(' at index 0 is not read as a range, so "(5)~x" keeps the parentheses in the field
            // name.
            int lparenIndex = section.indexOf('(');
            long range = 0L;
            // Without parentheses range stays 0, which the filter treats as no length limit.
            if (lparenIndex > 0) {
                int rparenIndex = section.indexOf(')');
                if (rparenIndex == -1) {
                    return false;
                }

                range = Numbers.getLong(section.substring(lparenIndex + 1, rparenIndex), 0L);
                if (range < 0L) {
                    return false;
                }

                section = section.substring(0, lparenIndex);
            }

            String keyword = subFilter.substring(atIndex + 1).trim();

            try {
                ComponentLoggerRegistry.getComponentLogger("MRV").println("subfilter: " + subFilter);
                ReplyMessageFilter filter = new ReplyMessageFilter(section.trim(), keyword, range);
                filters.addElement(filter);
                return true;
            } catch (MatcherException me) {
                Errors.println(me);
                return false;
            }
        }
    }
}
