package com.telnemex.common.model;

import android.view.View;

import com.telnemex.R;
import com.telnemex.common.ContextHelper;
import com.telnemex.common.MyLog;

import java.lang.reflect.Field;
import java.util.List;

import org.df.runtime.ObjectRuntime;

/**
 * Binds view fields by name: a field named after an R.id entry gets that view.
 */
public class BaseViewHolder {

    public View rootView;

    public void findViews(View view) {
        try {
            List<Field> fields = ObjectRuntime.getFields(getClass());
            for (Field field : fields) {
                String fieldName = field.getName();
                // These runtime-internal object fields are not views and are skipped.
                if (fieldName.equals("shadow$_klass_") || fieldName.equals("shadow$_monitor_")) {
                    continue;
                }
                field.setAccessible(true);
                int id = ContextHelper.getResourceId(R.id.class, fieldName);
                // Zero means no R.id entry has this field's name.
                if (id == 0) {
                    continue;
                }
                // A view that does not fit its field leaves that field null and is reported; the
                // other fields are still bound.
                try {
                    field.set(this, view.findViewById(id));
                } catch (Throwable e) {
                    MyLog.e("BaseViewHolder", fieldName + " not bound: " + e);
                }
            }
        } catch (Throwable e) {
        }
        // Set even when binding fails.
        rootView = view;
    }

}
