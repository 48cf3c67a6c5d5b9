/*
 * Describes a query's optional start bound, end bound and limit, each guarded by its own flag so
 * unset parts are ignored. startAt, endAt and limit never change the receiver; each copies it and
 * sets one part, so calls chain into new objects. The set parts are rendered by getQueryObject
 * into a short-keyed map, which backs getQueryObjects, toString and hashCode. equals compares only
 * the parts that are set.
 */
package com.firebase.client.core.view;

import com.firebase.client.FirebaseException;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.utilities.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryParams {

    /**
     * Has no part set, so isDefault is true and its query object is an empty map.
     */
    public static final QueryParams DEFAULT_PARAMS = new QueryParams();

    private static final String START_PRIORITY = "sp";
    private static final String START_NAME = "sn";
    private static final String END_PRIORITY = "ep";
    private static final String END_NAME = "en";
    private static final String LIMIT = "l";
    private static final String VIEW_FROM = "vf";

    /**
     * One map per params object, in the set's iteration order; an empty set gives an empty list.
     */
    public static List<Object> getQueryObjects(Set<QueryParams> paramsSet) {
        Iterator<QueryParams> iter = paramsSet.iterator();
        List<Object> queryIds = new ArrayList<Object>(paramsSet.size());
        while (iter.hasNext()) {
            QueryParams params = iter.next();
            queryIds.add(params.getQueryObject());
        }
        return queryIds;
    }

    /**
     * The flags, not the field values, decide whether a part exists; limitSet true with limit 0
     * still counts as a limit.
     */
    private boolean startSet = false;
    private boolean endSet = false;
    private boolean limitSet = false;

    private String startName;
    private NodePriority startPriority;
    private String endName;
    private NodePriority endPriority;
    private int limit;

    public boolean isDefault() {
        return !startSet && !endSet && !limitSet;
    }

    /**
     * Only set parts produce keys. For example, startAt(p) with p a null priority and nothing else
     * gives the start-priority key plus the view-from key, because the start name is null and the
     * priority isNull; adding endAt(q, "b") adds both end keys.
     */
    private Map<String, Object> getQueryObject() {
        Map<String, Object> queryObject = new HashMap<String, Object>();
        if (startSet) {
            queryObject.put(START_PRIORITY, startPriority.getValue());
            if (startName != null) {
                queryObject.put(START_NAME, startName);
            }
            if (startName == null && startPriority.isNull()) {
                queryObject.put(VIEW_FROM, "l");
            }
        }

        if (endSet) {
            queryObject.put(END_PRIORITY, endPriority.getValue());
            if (endName != null) {
                queryObject.put(END_NAME, endName);
            }
        }

        if (limitSet) {
            queryObject.put(LIMIT, limit);
        }

        return queryObject;
    }

    @Override
    public String toString() {
        return getQueryObject().toString();
    }

    /**
     * Copies only the parts whose flag is set, so values from unset parts never carry over;
     * priority objects and names are shared by reference.
     */
    private QueryParams copy() {
        QueryParams params = new QueryParams();
        if (startSet) {
            params.startSet = true;
            params.startPriority = startPriority;
            params.startName = startName;
        }
        if (endSet) {
            params.endSet = true;
            params.endPriority = endPriority;
            params.endName = endName;
        }
        if (limitSet) {
            params.limitSet = true;
            params.limit = limit;
        }
        return params;
    }

    /**
     * Invalid only when all three parts are set; any two, such as start plus limit, pass.
     */
    public boolean isValid() {
        return !(startSet && endSet && limitSet);
    }

    public QueryParams startAt(NodePriority priority) throws FirebaseException {
        return startAt(priority, null);
    }

    /**
     * The name is validated before copying, so a rejected key throws and no new object is
     * produced.
     */
    public QueryParams startAt(NodePriority priority, String name) throws FirebaseException {
        Validation.validateNullableKey(name);

        QueryParams params = copy();
        params.startSet = true;
        params.startPriority = priority;
        params.startName = name;

        return params;
    }

    public QueryParams endAt(NodePriority priority) throws FirebaseException {
        return endAt(priority, null);
    }

    /**
     * Same as startAt but for the end bound; a null name leaves only the priority as the bound.
     */
    public QueryParams endAt(NodePriority priority, String name) throws FirebaseException {
        Validation.validateNullableKey(name);

        QueryParams params = copy();
        params.endSet = true;
        params.endPriority = priority;
        params.endName = name;
        return params;
    }

    /**
     * The limit value is stored without any range check.
     */
    public QueryParams limit(int limit) {
        QueryParams params = copy();
        params.limitSet = true;
        params.limit = limit;
        return params;
    }

    public boolean hasStartSet() {
        return startSet;
    }

    public boolean hasEndSet() {
        return endSet;
    }

    public boolean hasLimitSet() {
        return limitSet;
    }

    public String getStartName() {
        return startName;
    }

    public NodePriority getStartPriority() {
        return startPriority;
    }

    public String getEndName() {
        return endName;
    }

    public NodePriority getEndPriority() {
        return endPriority;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof QueryParams) {
            QueryParams other = (QueryParams) o;

            // Each part matches when neither side has it set, or both do and their contents agree;
            // leftover field values of unset parts play no role.
            return (!startSet && !other.startSet || (startSet && other.startSet && startEqual(other)))
                    && (!endSet && !other.endSet || (endSet && other.endSet && endEqual(other)))
                    && (!limitSet && !other.limitSet || (limitSet && other.limitSet && (limit == other.limit)));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashing the query-object text means only set parts with their values affect the hash,
        // matching equals ignoring unset parts.
        return getQueryObject().toString().hashCode();
    }

    /**
     * Priorities are compared with compareTo rather than equals; names match when both are null or
     * string-equal.
     */
    private boolean startEqual(QueryParams other) {
        return startPriority.compareTo(other.startPriority) == 0 && (
                    (startName == null && other.startName == null) || (startName != null && startName.equals(other.startName))
                );
    }

    private boolean endEqual(QueryParams other) {
        return endPriority.compareTo(other.endPriority) == 0 && (
                    (endName == null && other.endName == null) || (endName != null && endName.equals(other.endName))
                );
    }

}
