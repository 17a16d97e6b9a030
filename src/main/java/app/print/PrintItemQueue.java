/*
 * Holds print items in one static list shared by all callers, kept in the order they were added.
 */
package app.print;

import java.util.ArrayList;

public class PrintItemQueue {
    // Items queued for printing
    private static ArrayList<PrintItem> items = new ArrayList<PrintItem>();

    /**
     * Returns the size after adding, so the new item's index is one less: the first add returns 1
     * and that item is at get(0).
     */
    public static int add(PrintItem item){
        items.add(item);
        return items.size();

    }

    public static void clear(){
        items.clear();
    }

    public static PrintItem get(int i){
        if(items.size()==0){
            return null;
        }
        // An index at or past the end returns null instead of throwing.
        if(i+1>items.size()){
            return null;
        }
        return items.get(i);
    }
    public static int size(){
        return items.size();
    }
}
