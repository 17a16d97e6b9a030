/*
 * Feeds a 12-cell keypad grid. Cells 0 to 8 show the first nine values, cell 9 is a back key, cell
 * 10 shows the tenth value and cell 11 is a confirm key. Layout, view and drawable ids are looked
 * up by name through MResource.
 */
package cn.com.lornelix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PasswordAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Integer> valueList;

    protected PasswordAdapter(Context context,ArrayList<Integer>valueList){
        this.context=context;
        this.valueList=valueList;
    }

    @Override
    public int getCount() {
        // Adds two cells for the back and confirm keys, so a ten-value list gives 12 cells;
        // valueList needs at least ten entries because cell 10 reads index 9.
        return valueList.size()+2;
    }

    @Override
    public Object getItem(int position) {
        // Cell 10 maps to value index 9; cell 9 falls through to index 9 as well, so both return
        // the same value.
        if(position==10){
            return (Object)valueList.get(9);
        }
        if(position==11){
            return null;
        }
        return (Object)valueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent){
        ViewHolder holder;

        if(convertView==null){
            convertView=View.inflate(context, MResource.getIdByName(context, "layout", "item_gride"), null);
            holder=new ViewHolder();
            holder.tv_pwd_item_keys=(TextView)convertView.findViewById(MResource.getIdByName(context, "id", "tv_pwd_item_keys"));
            // The original background is saved once per inflated view, so a recycled view that
            // showed the back or confirm drawable can be restored for digit cells.
            holder.defaultBackground=holder.tv_pwd_item_keys.getBackground();

            convertView.setTag(holder);
        }

        else{
            holder=(ViewHolder)convertView.getTag();
        }

        // Cell 9 shows no text, only the back drawable; cell 10 below restores the saved
        // background before showing the tenth value.
        if(position==9){
            holder.tv_pwd_item_keys.setText("");
            holder.tv_pwd_item_keys.setBackgroundResource(MResource.getIdByName(context, "drawable", "back"));
        }

        else if(position==10){
            holder.tv_pwd_item_keys.setBackgroundDrawable(holder.defaultBackground);
            holder.tv_pwd_item_keys.setText(""+valueList.get(9).intValue());
        }

        else if(position==11){
            holder.tv_pwd_item_keys.setText("");
            holder.tv_pwd_item_keys.setBackgroundResource(MResource.getIdByName(context, "drawable", "confirm"));
        }

        else{
            holder.tv_pwd_item_keys.setBackgroundDrawable(holder.defaultBackground);
            holder.tv_pwd_item_keys.setText(""+valueList.get(position).intValue());
        }

        return convertView;
    }

    public class ViewHolder{
        public TextView tv_pwd_item_keys;
        public Drawable defaultBackground;
    }
}
