/*
 * Binds a list of TransportRK arrivals at one stop into list rows, each showing a short route
 * label, a vehicle icon and name, origin and destination, minutes left and the clock time of
 * arrival. Each row has an expanded flag in positionArray that controls its button panel. Tapping
 * a row clears every flag through the overridden notifyDataSetChanged, then sets the tapped row's
 * flag, so at most one panel is open. The map button logs an analytics event, replaces the shared
 * FuelNetworkClass route list and polyline id with the tapped route, and has MainActivity request,
 * draw and zoom to it, so the context must be a MainActivity.
 */
package com.fenravo.mytransporttracker.adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;
import com.fenravo.mytransporttracker.FuelNetworkClass;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.TransportRK;
import com.fenravo.mytransporttracker.receivers.MyAlarmReceiver;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StopCustomAdapter extends ArrayAdapter<TransportRK> {
	private final Context mContext;
	private final int layoutResourceId;
	private List<TransportRK> data=null;
	/**
	 * One flag per row, true while that row's button panel is expanded; its size follows data and
	 * it is rebuilt on every notifyDataSetChanged.
	 */
	private ArrayList<Boolean> positionArray;
	private String stopCode;
	private String stopName;

	public StopCustomAdapter(Context mContext, int layoutResourceId, List<TransportRK> data, String stopCode) {
	    super(mContext, layoutResourceId, data);
	    this.layoutResourceId = layoutResourceId;
	    this.mContext = mContext;
	    this.data = data;
	    this.stopCode = stopCode;
	    // Every row starts collapsed.
	    positionArray = new ArrayList<>(data.size());
	    for (int i = 0; i < data.size(); i++) {
	      positionArray.add(false);
	    }
	}
	
	/**
	 * Only replaces the list; positionArray is resized from data only in the constructor and
	 * notifyDataSetChanged, so that call keeps the flags matching the rows.
	 */
	public void setData(List<TransportRK> data){
		this.data = data;
	}

	  @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		// first check to see of the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.
		final DrawerItemHolder drawerHolder;
		View view = convertView;

		// A recycled row carries its DrawerItemHolder in the tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (view == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

			drawerHolder = new DrawerItemHolder();

			view = inflater.inflate(layoutResourceId, parent, false);
			drawerHolder.ItemName = (TextView) view.findViewById(R.id.fromText);
			drawerHolder.itemToText = (TextView) view.findViewById(R.id.toText);
			drawerHolder.timeToStop = (TextView) view.findViewById(R.id.time_to_stop);
			drawerHolder.itemNumber = (TextView) view.findViewById(R.id.numberView);
			drawerHolder.layout = (LinearLayout) view.findViewById(R.id.button_panel);
			drawerHolder.notify = (ImageView) view.findViewById(R.id.notify);
			drawerHolder.showOnMap = (ImageView) view.findViewById(R.id.show_on_map);
			drawerHolder.favourite = (ImageView) view.findViewById(R.id.favourite);
			drawerHolder.vehicleName = (TextView) view.findViewById(R.id.numberTextView);
			drawerHolder.arrivalTime = (TextView) view.findViewById(R.id.textView2);
			drawerHolder.typeImage = (ImageView) view.findViewById(R.id.typeImage);

			view.setTag(drawerHolder);
		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();
		}

		if (data!=null && data.size()>0) {
		    final TransportRK dItem = this.data.get(position);
			// Resolves the theme's selectableItemBackground to a drawable id so the row shows the
			// standard touch feedback; getResourceId returns 0 if the attribute is absent.
			int[] attrs = new int[] {R.attr.selectableItemBackground};
			TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
			int backgroundResource = typedArray.getResourceId(0, 0);
			typedArray.recycle();
			view.setBackgroundResource(backgroundResource);
			view.setOnClickListener(v -> {
				// Both branches first clear every flag, so tapping the open row leaves it
				// collapsed, while tapping a closed row sets its flag after the clear.
				if (positionArray.get(position)) {
					StopCustomAdapter.this.notifyDataSetChanged();
				} else {
					StopCustomAdapter.this.notifyDataSetChanged();
					positionArray.set(position, true);
				}
				// Applied right away because the click changes the flag after the refresh was
				// requested; getView applies the same state again at the next redraw.
				drawerHolder.layout.setVisibility(positionArray.get(position) ? View.VISIBLE : View.GONE);

				// The last row's panel opens below the end of the list, so MainActivity is asked
				// to scroll to that position.
				if (position == data.size() - 1) {
					((MainActivity) mContext).scrollStopList(position);
				}
			});

			// Takes the first run of digits in RouteName. For example, "Н12 x 3" becomes "12 3"
			// after the replace, so routeDigits is "12". If the name has no digits, routeDigits is
			// empty.
			String routeDigits = Arrays.asList(dItem.RouteName.replaceAll("[^0-9]+", " ").trim().split(" ")).get(0);
			// Names that match none of the prefix checks below show just the digits.
			String route = routeDigits;
			// The bus icon is the default and is replaced only for names starting with Т.
			drawerHolder.typeImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bus_white_18dp));
            if (dItem.RouteName.contains("Експрес")) {
                route = "Експ";
            } else if (dItem.RouteName.substring(0, 1).equals("Н")) {
                // For example "Н12" gives "12Н".
                route = routeDigits + "Н";
            } else if (dItem.RouteName.substring(0, 1).equals("А")) {
                // Integer.valueOf drops leading zeros, so "07" becomes 7. It throws if routeDigits is
                // empty, so names starting with А or Т must contain a digit.
                switch (Integer.valueOf(routeDigits)) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    // For example "А05" gives routeDigits "05", which parses to 5 and shows "5А";
                    // any number outside these cases shows without the suffix.
                    case 47: {
                        route = Integer.valueOf(routeDigits) + "А";
                        break;
                    }
                    case 7: {
                        // Route 7 takes the suffix only when the character at index 3 is a dash,
                        // as in "А07-"; RouteName must then be at least four characters long.
                        if (dItem.RouteName.substring(3, 4).equals("-")) {
                            route = Integer.valueOf(routeDigits) + "А";
                        } else {
                            route = "" + Integer.valueOf(routeDigits);
                        }
                        break;
                    }
                    default: {
                        route = "" + Integer.valueOf(routeDigits);
                        break;
                    }
                }
            } else if (dItem.RouteName.substring(0, 1).equals("Т")) {
                drawerHolder.typeImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_tram_white_18dp));
                // "Тр03" gives "Тр3", and any other Т name such as "Т5" keeps the single letter.
                if (dItem.RouteName.substring(0, 2).equals("Тр")) {
                    route = "Тр" + Integer.valueOf(routeDigits);
                } else {
                    route = "Т" + Integer.valueOf(routeDigits);
                }
            }

			drawerHolder.itemNumber.setText(route);
			drawerHolder.vehicleName.setText(String.valueOf(dItem.VehicleName));
			// Recycled rows must get their own row's state back, or a panel opened on another row
			// would show here.
			drawerHolder.layout.setVisibility(positionArray.get(position) ? View.VISIBLE : View.GONE);

			drawerHolder.ItemName.setText("Від: " + dItem.StartPoint);
			drawerHolder.itemToText.setText("До: " + dItem.EndPoint);

			// The notify button only shows a dialog; it schedules nothing.
			drawerHolder.notify.setOnClickListener(v -> {
				AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle("Увага");
				alertDialog.setMessage("Ця функція ще в розробці");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> dialog.dismiss());
				alertDialog.show();
			});

			drawerHolder.showOnMap.setOnClickListener(v -> {
				Answers.getInstance().logCustom(new CustomEvent("Показали маршрут на карті")
						.putCustomAttribute("API Level", Build.VERSION.SDK_INT)
						.putCustomAttribute("Device", DeviceName.getDeviceName())
						.putCustomAttribute("Model", Build.MODEL)
						.putCustomAttribute("Маршрут", dItem.RouteName));
				((MainActivity) mContext).stopNetworkTimer();
				// For RouteId 42 the code becomes "LAD|42".
				String marCode = "LAD|" + dItem.RouteId;
				ObjectDrawerItem itemOne = new ObjectDrawerItem(dItem.RouteName, "#FF4081", String.valueOf(dItem.RouteId), marCode);
				FuelNetworkClass.getInstance().otherList.clear();
				FuelNetworkClass.getInstance().otherList.add(itemOne);
				// The previously shown route's id is dropped from polylines before otherPolyline
				// is overwritten with the new id.
				FuelNetworkClass.getInstance().polylines.remove(Integer.valueOf(FuelNetworkClass.getInstance().otherPolyline));
				// parseInt throws NumberFormatException if url is not a decimal integer.
				int polyID = Integer.parseInt(itemOne.url);
				FuelNetworkClass.getInstance().otherPolyline = polyID;
				((MainActivity) mContext).switchButton();
				((MainActivity) mContext).makeOneTransportRequest(itemOne);
				((MainActivity) mContext).refreshNetworkTimer();
				((MainActivity) mContext).mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				((MainActivity) mContext).zoomToCoords(dItem.Y, dItem.X, 15);
			});

			// TimeToPoint is in seconds; 150 gives an arrival 150 000 ms from now, shown as HH:mm.
			Date dt = new Date(System.currentTimeMillis() + dItem.TimeToPoint * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

			drawerHolder.arrivalTime.setText(sdf.format(dt));
            // Integer division would show 0 for anything under a minute, so "<1" is shown instead;
            // 150 seconds shows "2".
            if (dItem.TimeToPoint < 60) {
                drawerHolder.timeToStop.setText("<1");
            } else {
                drawerHolder.timeToStop.setText(String.valueOf(dItem.TimeToPoint / 60));
            }
			drawerHolder.arrivalTime.setVisibility(View.VISIBLE);
		}
		return view;
	}
	  
	  
	/**
	 * Cancels the broadcast alarm whose PendingIntent matches request code 12345 and an intent for
	 * MyAlarmReceiver; a different code or receiver would not match the scheduled alarm.
	 */
	private void cancelAlarm() {
		Intent intent = new Intent(mContext.getApplicationContext(), MyAlarmReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);
	}

	
	@Override
    public int getCount() {
        // A null list gives zero rows, so getView is not called for it.
        return data != null ? data.size() : 0;
    }

    @Override
    public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Any data change collapses every row, and the new flag list matches the current size
			// of data.
			positionArray = new ArrayList<>(data.size());
			for (int i = 0; i < data.size(); i++) {
				positionArray.add(false);
			}
    }

	public void setStopCode(String code) {
		stopCode = code;
	}

	public String getStopName() {
		return stopName;
	}

	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

	/**
	 * Caches a row's child views so a recycled row can be rebound without looking them up again.
	 */
	static class DrawerItemHolder {
		TextView ItemName, itemToText, arrivalTime, timeToStop, itemNumber, vehicleName;
		ImageView favourite, notify, showOnMap, typeImage;
		LinearLayout layout;

		private DrawerItemHolder() {}
    }
}
