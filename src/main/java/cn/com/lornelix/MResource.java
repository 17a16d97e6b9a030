/*
 * Looks up an app resource id by reflection. It finds the nested class of the application's R
 * class whose name after '$' matches className, then reads that class's static int field resName.
 * On any caught lookup failure it prints the stack trace and returns 0.
 */
package cn.com.lornelix;

import android.content.Context;

public class MResource {
    /**
     * 通过ID名获取res目录下的资源id
     * <p>
     * 方法说明：若无法确定当前类位于的包名，则采用反射方法得到相应包名的R文件信息，然后获取其内部类，在得到id。如果包名已知，可以直接利用R.layout.+<R文件的字段值>获取id号
     *
     * @param context
     * @param className R文件内部类名，如layout、id、drawable
     * @param resName   res目录下的资源名称，根据名称得到相应的id号
     */
    public static int getIdByName(Context context,String className,String resName){
        String packageName=context.getPackageName();
        Class r=null;
        int id=0;

        try{
            r=Class.forName(packageName+".R");
            Class[] classes=r.getClasses();
            Class desireClass=null;

            for(int i=0;i<classes.length;i++){
                // A nested class name such as pkg.R$layout splits on '$' to give layout; the first
                // match ends the search.
                if(classes[i].getName().split("\\$")[1].equals(className)){
                    desireClass=classes[i];
                    break;
                }
            }

            // For className "layout" and resName "item_gride" this reads R$layout.item_gride; an
            // unmatched className leaves id at 0.
            if(desireClass!=null)
                id=desireClass.getField(resName).getInt(desireClass);

        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
        }
        catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        catch(SecurityException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e){
            e.printStackTrace();
        }
        catch(NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;
    }
}
