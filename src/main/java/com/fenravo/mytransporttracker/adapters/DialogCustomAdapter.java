package com.fenravo.mytransporttracker.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;
import com.fenravo.mytransporttracker.FuelNetworkClass;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.dialogs.ChooseTransportDialog;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Клас обробці данних в dialog списку транспортів, що виводить тільки одне обрання
 * @see ArrayAdapter
 */
public class DialogCustomAdapter extends ArrayAdapter<ObjectDrawerItem>  {
    /** Context програми*/
    private final Context mContext;
    /** Кастомізований layout*/
    private final int layoutResourceId;
    /** Список даних для об'єктів списку транспорту*/
    private List<ObjectDrawerItem> data;
    /** Повний список, з якого фільтрується data*/
    private final List<ObjectDrawerItem> allData;
    /**
     * Посилання на dialog
     * @see ChooseTransportDialog
     */
    private final ChooseTransportDialog dialog;

    /**
     * Конструктор, де викликається функція локального запуску данних
     * @param dialog - посилання на dialog
     * @param mContext - context з функції викликання
     * @param layoutResourceId - кастомізований layout
     * @param data - список данних для об'єктів списку транспорту
     */
    public DialogCustomAdapter(ChooseTransportDialog dialog, Context mContext, int layoutResourceId, List<ObjectDrawerItem> data) {
        // The list handed to the superclass is not replaced by filtering. getCount and getView
        // read only the data field.
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        this.allData = data;
        this.dialog = dialog;
    }

    /**
     * Функція фільтрації по назві маршруту
     * @return повертається список фільтрованих маршрутів
     */
    @Override
    public android.widget.Filter getFilter() {
        final android.widget.Filter filter = new android.widget.Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results) {
                // The filtered list replaces data, so getCount and getView show only the matches
                // from now on.
                data = (List<ObjectDrawerItem>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {
                android.widget.Filter.FilterResults results = new android.widget.Filter.FilterResults();        // Holds the results of a filtering operation in values
                List<ObjectDrawerItem> FilteredArrList = new ArrayList<>();


                // A null or empty constraint returns the full list.
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = allData.size();
                    results.values = allData;
                } else {
                    // Both sides are upper-cased in the default locale, so matching ignores case.
                    // For example, "tr" matches "TR5".
                    constraint = constraint.toString().toUpperCase();
                    for (ObjectDrawerItem p : allData) {
                        if (p.name.toUpperCase().contains(constraint.toString())) {
                            FilteredArrList.add(p);
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }

                return results;
            }
        };
        return filter;
    }

    /**
     * Функція зазначення теперішнього списку маршутів
     * @param data - список теперішніх транспортів
     */
    public void setData(List<ObjectDrawerItem> data) {
        // This does not call notifyDataSetChanged; the caller must refresh the list.
        this.data = data;
    }


    /**
     * Функція створення об'єкту списку
     * @param position - позиція об'єкту в списку
     * @param convertView - view елемента, що конвертує
     * @param parent - ViewGroup, в який буде вставлено view
     * @return - повертає готовий View, що вставлений в ViewGroup
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DrawerItemHolder drawerHolder;
        if (view == null) {
            // mContext must be an Activity here. The click handler further requires it to be a
            // MainActivity.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();
            view = inflater.inflate(layoutResourceId, parent, false);
            drawerHolder.ItemName = (TextView) view.findViewById(R.id.fromText);
            drawerHolder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
            // Done only on first inflation; the box is hidden below anyway.
            drawerHolder.checkBox.setChecked(false);
            drawerHolder.imageView = (ImageView) view
                    .findViewById(R.id.item_icon);
            view.setTag(drawerHolder);
        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();
        }
        try {

            // A position beyond data, for example after filtering shrank it, throws here. The
            // catch below absorbs it and returns the row unbound.
            ObjectDrawerItem dItem = this.data.get(position);
            // Resolves the theme's selectableItemBackground so that rows show press feedback. The
            // TypedArray is recycled after use.
            final int[] attrs = new int[]{R.attr.selectableItemBackground};
            final TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
            final int backgroundResource = typedArray.getResourceId(0, 0);
            view.setBackgroundResource(backgroundResource);
            view.setOnClickListener(v -> {
                Answers.getInstance().logCustom(new CustomEvent("Вибрали транспорт")
                        .putCustomAttribute("Назва Транспорту", dItem.name)
                        .putCustomAttribute("Device",DeviceName.getDeviceName())
                        .putCustomAttribute("API Level", Build.VERSION.SDK_INT)
                        .putCustomAttribute("Model",Build.MODEL));
                // Selection is single: the shared list is cleared before adding this item.
                FuelNetworkClass.getInstance().otherList.clear();
                FuelNetworkClass.getInstance().otherList.add(dItem);
                // Integer.valueOf makes this remove(Object), deleting the previous polyline id by
                // value. A plain int would be taken as an index.
                FuelNetworkClass.getInstance().polylines.remove(Integer.valueOf(FuelNetworkClass.getInstance().otherPolyline));
                // dItem.url must hold a decimal integer, because parseInt throws otherwise.
                FuelNetworkClass.getInstance().otherPolyline = Integer.parseInt(dItem.url);
                ((MainActivity)mContext).switchButton();
                ((MainActivity)mContext).makeOneTransportRequest(dItem);
                dialog.dismiss();
            });
            typedArray.recycle();
            drawerHolder.ItemName.setText(dItem.name);
            drawerHolder.checkBox.setVisibility(View.GONE);
            if (dItem.name.substring(0,1).equals("Т")) drawerHolder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_tram_black_24dp));
            else drawerHolder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bus_black_24dp));
        }catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Повертаємо кількість об'єктів базового списку
     * @return - число
     */
    @Override
    public int getCount() {
        // A null list reports 0 rows.
        return data != null ? data.size() : 0;
    }

    /** Клас для передачи даних в ViewGroup */
    private static class DrawerItemHolder {
        /** Поле відображення повної назви */
        TextView ItemName;
        /** Поле відображення заданої функцією картинки */
        ImageView imageView;
        /** Кнопка вибору транспорту */
        CheckBox checkBox;
    }
}
