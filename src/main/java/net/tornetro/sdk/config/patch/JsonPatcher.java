/*
 * Interprets a list of patch operations against a JSON tree and returns the edited copy. apply
 * clones the source, then for each operation reads the code "o", the path "p" and, where the code
 * needs them, a target path "tp" and a value "v", and hands them to one edit routine. Paths become
 * string lists that start with an empty root entry, and each routine finds the parent of the last
 * step through getNode before changing it.
 */
package net.tornetro.sdk.config.patch;

import java.util.ArrayList;
import java.util.List;

import net.tornetro.sdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPatcher {

    /**
     * Raised for any patch that cannot be applied to the given source; the two-argument form keeps
     * the underlying cause.
     */
    public static class JsonPatchException extends Exception {
        public JsonPatchException(String s) {
            super(s);
        }

        public JsonPatchException(String s, Throwable e) {
            super(s,e);
        }
    }

    public static Object apply(JSONArray patchOperations, Object src) throws JSONException, JsonPatchException {
        final Object out;
        // The source is cloned by serializing and reparsing it, so an operation that fails part
        // way through never leaves the caller's value half edited.
        if (src instanceof JSONObject) {
            out = new JSONObject(src.toString());
        }
        else if (src instanceof JSONArray) {
            out = new JSONArray(src.toString());
        }
        else {
            throw new JsonPatchException("JsonPatch: source object MUST be either JSONObject or JSONArray");
        }
        for (int i = 0 ; i < patchOperations.length() ; i++){
            final JSONObject patchOperation = patchOperations.getJSONObject(i);
            final String o = patchOperation.get("o").toString();
            final List<String> path  = parsePath(patchOperation.getJSONArray("p"));
            List<String> toPath = null;
            // Codes M, S and N need a target path; for every other code toPath stays null.
            if ("M".equals(o) || "S".equals(o) || "N".equals(o)) {
                toPath = parsePath(patchOperation.getJSONArray("tp"));
            }
            Object value = null;
            // Codes R and S take no value; every other code needs a "v" key, and get throws if it
            // is missing.
            if (!("R".equals(o) || "S".equals(o))) {
                value = patchOperation.get("v");
            }
            Logger.d("JPATCH", "Operation[", i,"]:", o, "path", path, "toPath", toPath, "value", value);
            // A code not matched below has already been logged and is then skipped without error.
            switch (o) {
                case "A":{
                    add(out, path, value);
                    break;
                }
                case "R":{
                    remove2(out, path);
                    break;
                }
                case "X":{
                    replace(out, path, value);
                    break;
                }
                case "M": {
                    move(out, path, toPath, value);
                    break;
                }
                case "L": {
                    removeIndices(out, path, value);
                    break;
                }
                case "B": {
                    addBulk(out, path, value);
                    break;
                }
                case "S": {
                    rename (out, path, toPath);
                    break;
                }
                case "N": {
                    moveRange(out, path, toPath, value);
                    break;
                }
            }
        }

        return out;
    }

    /**
     * The value placed at toPath comes from the operation, not from fromPath; whatever sat at
     * fromPath is discarded.
     */
    private static void move(Object node, List<String> fromPath, List<String> toPath, Object value) throws JSONException, JsonPatchException {
        //we will remove the field from fromPath, then add the given value in toPath
        remove2(node, fromPath);
        add(node, toPath, value);
    }


    /**
     * Unlike move, the node is read from fromPath before it is removed, so that same object ends
     * up at toPath.
     */
    private static void rename(Object node, List<String> fromPath, List<String> toPath) throws JSONException, JsonPatchException {
        //we will remove the field from fromPath and get it to value, then add this operation in toPath
        Object value = getNode(node, fromPath);
        remove2(node, fromPath);
        add(node, toPath, value);

    }

    /**
     * Overwrites the last path step, at index pathLen, with a new array index; the list is changed
     * in place.
     */
    private static void setIndex(List<String> path, int pathLen, int addPathIdx) {
        path.remove(pathLen);
        path.add(Integer.toString(addPathIdx));
    }

    /**
     * Renames a run of array entries one index at a time by rewriting the last step of both path
     * lists. value must arrive as an Integer. The loops run count + 1 times, upward for a positive
     * count and downward otherwise; for example source index 3, target index 0 and count 2 renames
     * 3 to 0, 4 to 1 and 5 to 2, while count 0 renames only 3 to 0.
     */
    private static void moveRange(Object node, List<String> path, List<String> toPath, Object value) throws JSONException, JsonPatchException {

        int count = (Integer) value;
        int pathLen  = path.size() - 1;

        String startPath = path.get(pathLen);
        final int startPathIdx = Integer.parseInt(startPath);

        int toPathLen  = toPath.size() - 1;

        String startToPath = toPath.get(toPathLen);
        final int startToPathIdx = Integer.parseInt(startToPath);

        if (count > 0) {
            for (int i = 0; i <= count; i++) {
                setIndex(path, pathLen, startPathIdx + i);
                setIndex(toPath, toPathLen, startToPathIdx + i);
                rename(node, path, toPath);
            }
        } else {
            for (int i = 0; i >= count; i--) {
                setIndex(path, pathLen, startPathIdx + i);
                setIndex(toPath, toPathLen, startToPathIdx + i);
                rename(node, path, toPath);
            }
        }

        //Cleanup, we need to restore the path before we finish
        setIndex(path, pathLen, startPathIdx);
        setIndex(toPath, toPathLen, startToPathIdx);
    }

    /**
     * Inserts into an array parent at the index named by the last step, shifting later items
     * right, or sets the key on an object parent, replacing any value already there. A missing
     * object key on the way to the parent gives a JsonPatchException; an out-of-range array index
     * on the way makes getNode throw JSONException.
     */
    private static void add(Object node, List<String> path, Object value) throws JSONException, JsonPatchException {
        //Get the node within the path, this will be used for adding the field to the input.
        if (path.isEmpty()) {
            throw new JsonPatchException("ADD: path is empty");
        }

        List<String> pathToParent = path.subList(0,path.size()-1);
        Object parentNode = getNode(node, pathToParent);

        if (parentNode == null) {
            throw new JsonPatchException("ADD: path : " + path + " not in source");
        }

        if (parentNode instanceof JSONArray) {
            String idxStr = path.get(path.size() - 1);
            insertIntoArray(idxStr, (JSONArray) parentNode, value);
        }
        else {
            //we need to add a field (or override existing).
            putField(path, (JSONObject)parentNode, value);
        }
    }

    /**
     * Inserts every element of a JSON array value into an array parent at consecutive indices from
     * the last path step, keeping their order; e.g. [a, b] at index 1 of [x, y] gives [x, a, b,
     * y]. Object parents are rejected.
     */
    private static void addBulk(Object node, List<String> path, Object value) throws JSONException, JsonPatchException {
        if (path.isEmpty()) {
            throw new JsonPatchException("ADD_BULK: path is empty");
        }

        List<String> pathToParent = path.subList(0,path.size()-1);
        Object parentNode = getNode(node, pathToParent);

        if (parentNode == null) {
            throw new JsonPatchException("ADD_BULK: path : " + path + " not in source");
        }

        if (parentNode instanceof JSONArray) {
            List<Object> bulkItems = asBulkList(value);
            String idxStr = path.get(path.size() - 1);
            Integer startIdx = Integer.parseInt(idxStr);
            for (int i = 0 ; i < bulkItems.size() ; i++){
                insertIntoArray(Integer.toString(startIdx + i), (JSONArray)parentNode, bulkItems.get(i));
            }
        }
        else {
            throw new JsonPatchException("ADD_BULK: path : " + path + " not in source");
        }
    }

    /**
     * An empty array gives an empty list, so the bulk insert then changes nothing.
     */
    private static List<Object> asBulkList(Object value) throws JSONException, JsonPatchException {
        List<Object> answer = new ArrayList<Object>();
        if (value instanceof JSONArray){
            for (int i = 0 ; i < ((JSONArray)value).length(); i++){
                answer.add(((JSONArray)value).get(i));
            }
        }
        else{
            throw new JsonPatchException("ADD_BULK: received bulk which is not a JSONArray" + value);
        }

        return answer;
    }

    private static void putField(List<String> path, JSONObject node, Object value) throws JSONException {
        String key = path.get(path.size() - 1);

        node.put(key,value);
    }

    /**
     * Inserts by carrying items right: from idx onward each slot takes the carried item and hands
     * its old one on, and the last one is appended. For [a, b, c] with x at 1 the array goes [a,
     * x, c], then [a, x, b], then [a, x, b, c]. An idx equal to the length just appends; a larger
     * one is refused.
     */
    private static void insertIntoArray(String idxStr, JSONArray parentNode, Object value) throws JSONException, JsonPatchException {
        Integer idx = Integer.parseInt(idxStr);

        Object toReplace = value;
        if (idx <= parentNode.length()) {
            for (int i = idx; i < parentNode.length(); i++) {
                //save the replaced node
                Object wasHere = parentNode.get(i);
                parentNode.put(i, toReplace);
                //toReplace is the node that was started at i.
                toReplace = wasHere;
            }
            parentNode.put(toReplace);
        }
        else {
            throw new JsonPatchException("ADD: addToArray index provided " + idx + " is higher than array size " + parentNode.length());
        }
    }


    /**
     * Sets the value at the last step on an object key or an existing array index, without
     * shifting anything. Since parsePath lists begin with an empty entry, a one-element list names
     * the root; that case is refused, while an empty key deeper in the tree is accepted.
     */
    private static void replace(Object node, List<String> path, Object value) throws JSONException, JsonPatchException {
        if (path.isEmpty()){
            throw new JsonPatchException("Replace: path is empty");
        }
        List<String> pathToNode = path.subList(0,path.size()-1);
        Object parentNode = getNode(node, pathToNode);

        if (parentNode == null) {
            throw new JsonPatchException("Replace: path " + path + " not in source");
        }
        String fieldToReplace = path.get(path.size() - 1);
        if((fieldToReplace!= null && fieldToReplace.length() != 0) || path.size() != 1) {
            if (parentNode instanceof JSONObject) {
                ((JSONObject) parentNode).put(fieldToReplace, value);
            } else {
                ((JSONArray) parentNode).put(Integer.parseInt(fieldToReplace), value);
            }
        }else{
            throw new JsonPatchException("Replace: field provided is null or empty ");
        }

    }

    /**
     * Removes a key from an object parent, where a missing key changes nothing, or an index from
     * an array parent. A nested array is copied without that index and the copy is written over
     * the original through replace, which resolves the grandparent itself.
     */
    private static void remove2(Object node, List<String> path) throws JSONException, JsonPatchException {
        if (path.isEmpty()) {
            throw new JsonPatchException("Remove: path is empty");
        }
        List<String> pathToNode = path.subList(0,path.size()-1);
        Object parentNode = getNode(node, pathToNode);

        if (parentNode == null){
            throw new JsonPatchException("Remove: path " + path + " not in source");
        }
        String fieldToRemove = path.get(path.size() - 1);
        if (parentNode instanceof JSONObject)
            ((JSONObject) parentNode).remove(fieldToRemove);
        else if (pathToNode.size() == 1) { // the root array: there is no parent to put a new one in
            ((JSONArray) parentNode).remove(Integer.parseInt(fieldToRemove));
        }
        else{
            JSONArray outNode = withoutIndex((JSONArray)parentNode, Integer.parseInt(fieldToRemove));
            replace(node, pathToNode, outNode);
        }
    }

    /**
     * Removes array entries named in indices by appending each index to path, removing, and taking
     * it off again; lastIndex is where that appended step sits. An Integer removes one index; a
     * string "start+count" removes at start count + 1 times, so "2+1" drops the items first at 2
     * and 3 as later ones shift down. Strings without exactly one plus sign are skipped, and each
     * entry acts on the array as already shortened.
     */
    private static void removeIndices(Object node, List<String> path, Object indices) throws JSONException, JsonPatchException {

        int lastIndex = path.size();
        if (!(indices instanceof JSONArray)){
            Logger.e("JPATCH received removeList order with non array value for list", indices);
        }
        final JSONArray values = (JSONArray)indices;
        for (int i = 0 ; i < values.length(); i++) {
            if (values.get(i) instanceof Integer) {
                path.add(Integer.toString((Integer)values.get(i)));
                remove2(node, path);
                path.remove(lastIndex);
            }
            else {
                final String section  = (String)values.get(i);
                String[] vals = section.split("\\+");
                if (vals.length == 2){
                    Integer count = Integer.valueOf(vals[1]);
                    path.add(vals[0]);
                    for (int j = 0 ; j <= count ; j++) {
                        remove2(node, path);
                    }
                    path.remove(lastIndex);
                }
            }
        }
    }

    /**
     * Builds a new array holding every element except the one at index; an index outside the array
     * copies everything.
     */
    private static JSONArray withoutIndex(JSONArray node, int index) throws JsonPatchException {
        JSONArray output = new JSONArray();
        for (int i = 0 ; i < node.length(); i++){
            if (i != index){
                try {
                    output.put(node.get(i));
                } catch (JSONException e) {
                    throw new JsonPatchException("Remove: failed to create array",e);
                }
            }
        }

        return output;
    }

    /**
     * Walks path from its second entry, the first being the empty root marker, so an empty or
     * one-element path returns node itself. A missing object key returns null, an array step must
     * parse as an int within range, and stepping into a plain value such as a string throws.
     */
    private static Object getNode(Object node, List<String> path) throws JSONException, JsonPatchException {
        Object answer = node;
        for(int pos = 1; pos<path.size();pos++){
            String key = path.get(pos);
            if (answer instanceof JSONArray) {
                final int keyInt = Integer.parseInt(key);
                answer = ((JSONArray) answer).get(keyInt);
            }
            else if (answer instanceof JSONObject) {
                if (((JSONObject)answer).has(key))
                    answer = ((JSONObject) answer).get(key);
                else {
                    return null;
                }
            }
            else {
                throw new JsonPatchException("getNode: failed on unknown object type");
            }
        }

        return answer;
    }

    private static List<String> parsePath(JSONArray path) throws JSONException, JsonPatchException {

        /*
        This function transform path (JSONArray) to an ArrayList
        The ArrayList refers to the path within the node tree with the given
        value at the index path[path.length - 1]
        The added empty string is for easier handling of node retrieval - it allows us
        to access the field of a node in iteration without referring the father node, its always index - 1
        example:
        /first/second/2/last will be set to [,first,second,2,last]
         */
        List<String> strPath = new ArrayList<>();
        strPath.add("");
        for (int i = 0 ; i<  path.length();i++){
            Object path_element = path.get(i);
            if (path_element instanceof String) {
                strPath.add((String)path_element);
            }
            else if (path_element instanceof Integer) {
                strPath.add(String.valueOf(path_element));
            }
            else {
                throw new JsonPatchException("GetPath: failed " + path + "contains items which are not string nor integer");
            }
        }
        return strPath;
    }
}
