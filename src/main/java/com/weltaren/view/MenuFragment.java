/*
 * Shows a full-height dark menu panel with a vertically centred list of four fixed entries and a
 * logo pinned to the bottom. Each entry has an icon and a localised title, and a row swaps its
 * colours while pressed. The entries are filled in onCreate, copied into an array for the adapter
 * in onCreateView, and read back by list position when a row is tapped. A tap is passed to the
 * host activity, which onAttach requires to implement MenuListener, as the entry's localisation
 * key rather than the text shown on screen.
 */
package com.weltaren.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.LocalisationManager;
import com.weltaren.Logger;
import com.weltaren.util.ImageDrawables;
import com.weltaren.util.ScreenUtils;

import java.util.ArrayList;

public class MenuFragment extends Fragment {

	/**
	 * Callbacks the host activity must provide; onItemClick passes the tapped entry's title key,
	 * such as OW_MENU_TERMS.
	 */
	public interface MenuListener {
		public void onClickedMenuItem(String itemName);
		public void onClickedMenuIcon();
	}
	
	/**
	 * Set in onAttach and used by the adapter when it builds each row's state-list icon.
	 */
	private Activity activity;
	private ListView listView;
	private ImageView logoView;

	/**
	 * The order of this list is the row order, and onItemClick looks entries up here by row
	 * position.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

	/**
	 * One menu entry: a localisation key plus the asset names of its idle and pressed icons.
	 */
	private class MenuItem {
		public String title;
		public String iconIdle;
		public String iconPressed;
		public MenuItem(String title,String iconIdle,String iconPressed) {
			this.title = title;
			this.iconIdle   = iconIdle;
			this.iconPressed = iconPressed;
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initMenuItems();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Any host that does not implement MenuListener is rejected here, so the casts of
		// getActivity() in the click handler cannot fail later.
		if (! (activity instanceof MenuListener)) throw new ClassCastException();
		
		this.activity = activity;
		
		super.onAttach(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		
		RelativeLayout menuLayout = new RelativeLayout(this.getActivity());
		menuLayout.setBackgroundColor(Color.parseColor("#ff262b2e"));
		
		listView = new ListView(this.getActivity());
		
		// The adapter receives an array built from the list at this moment, so row positions map
		// one to one onto menuItems indexes.
		MenuAdapter adapter = new MenuAdapter(getActivity(), menuItems.toArray(new MenuItem[menuItems.size()]));
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.logMessage("Menu Item "+position+" Clicked", 0);
				// Indexing menuItems by position holds because the adapter's array was built from
				// this list in the same order.
				MenuItem item = menuItems.get(position);
				((MenuListener)getActivity()).onClickedMenuItem(item.title);
			}
		});
		
		this.setHasOptionsMenu(true);
		RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The height wraps the rows and the list is centred vertically, so a short list sits in
		// the middle of the panel rather than at the top.
		listViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		listView.setLayoutParams(listViewLayoutParams);
		
		menuLayout.addView(listView);
		
		logoView = new ImageView(this.getActivity());
		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// Ten density-independent pixels: at density 2.0 this is (int)20.0 = 20 pixels above the
		// bottom edge.
		logoLayoutParams.bottomMargin = (int)(10*ScreenUtils.density);
		logoView.setLayoutParams(logoLayoutParams);
		
		// The logo is set when the listener fires; on error nothing is set and the image view
		// stays empty.
		AssetCache.loadAsset(getActivity(), "ic_menu_logo.png", new BitmapListener(){

			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				logoView.setImageBitmap(responseBitmap);
			}

			@Override
			public void onBitmapError() {
				
			}});
		
		menuLayout.addView(logoView);
		
		return menuLayout;
	}
	
	
	/**
	 * Appends the four fixed entries; the list is never cleared, so calling it a second time would
	 * duplicate every entry.
	 */
	private void initMenuItems() {
		menuItems.add(new MenuItem("OW_MENU_OFFERS","ic_offers_idle.png","ic_offers_pressed.png"));
		menuItems.add(new MenuItem("OW_MENU_SUPPORT","ic_support_idle.png","ic_support_pressed.png"));
		menuItems.add(new MenuItem("OW_MENU_TERMS","ic_terms_idle.png","ic_terms_pressed.png"));
		menuItems.add(new MenuItem("OW_MENU_PRIVACY","ic_privacy_idle.png","ic_privacy_pressed.png"));
	}
	
	/**
	 * Each row is built in getView; the -1 resource ids given to ArrayAdapter are never read
	 * because the default getView is not called.
	 */
	private class MenuAdapter extends ArrayAdapter<MenuItem>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Top and bottom margin in dp for both icon and text; at density 1.5 it becomes
			// (int)10.5 = 10 pixels.
			int LIST_ITEM_LINE_MARGINS_TOP_BOTTOM = 7; 
			
			String localisedKey  = super.getItem(position).title;
			
			// A new row is built on every call and convertView is ignored, so rows are not
			// recycled.
			LinearLayout listLayout = new LinearLayout(MenuFragment.this.getActivity());
			listLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			listLayout.setGravity(Gravity.CENTER_VERTICAL);
			// The fixed ids 5000, 5001 and 5002 go to the row, its icon and its text, so every row
			// carries the same three ids.
			listLayout.setId(5000);

			ImageView listImageView = new ImageView(MenuFragment.this.getActivity());
			listImageView.setId(5001);
			LinearLayout.LayoutParams iconImageViewLayoutParams = new LinearLayout.LayoutParams((int)(32*ScreenUtils.density),(int)(32*ScreenUtils.density));
			iconImageViewLayoutParams.leftMargin = (int)(30*ScreenUtils.density);
			iconImageViewLayoutParams.bottomMargin = (int)(LIST_ITEM_LINE_MARGINS_TOP_BOTTOM*ScreenUtils.density);
			iconImageViewLayoutParams.topMargin = (int)(LIST_ITEM_LINE_MARGINS_TOP_BOTTOM*ScreenUtils.density);
			listImageView.setLayoutParams(iconImageViewLayoutParams);
			listLayout.addView(listImageView);
			
			TextView listText = new TextView(MenuFragment.this.getActivity());
			listText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
			listText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			
			// The text is the dark panel colour while pressed and the bright accent otherwise; the
			// row background below uses the opposite pair, so a pressed row inverts its colours.
			ColorStateList titleTextViewColorStateList = new ColorStateList(
				    new int[][] {
				            new int[] { android.R.attr.state_pressed },
				            StateSet.WILD_CARD
				    },
				    new int[] {
				            Color.parseColor("#ff262b2e"),
				            Color.parseColor("#ff00ffc6")
				    }
				);
			LinearLayout.LayoutParams listTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			listText.setTextColor(titleTextViewColorStateList);
			listText.setId(5002);
			listTextLayoutParams.leftMargin = (int)(10*ScreenUtils.density);
			listTextLayoutParams.rightMargin = listTextLayoutParams.leftMargin;
			listTextLayoutParams.bottomMargin = (int)(LIST_ITEM_LINE_MARGINS_TOP_BOTTOM*ScreenUtils.density);
			listTextLayoutParams.topMargin = (int)(LIST_ITEM_LINE_MARGINS_TOP_BOTTOM*ScreenUtils.density);
			listText.setLayoutParams(listTextLayoutParams);
			listLayout.addView(listText);

			StateListDrawable menuItemIcon = null;
			String menuItemText = null; 
			
			 String idle = super.getItem(position).iconIdle;
			 String pressed = super.getItem(position).iconPressed;
			 
			 menuItemIcon = ImageDrawables.createStateListDrawable(MenuFragment.this.activity,idle,pressed);
			 
			 // Looks up the title key, passing getString's result for that same key as the
			 // fallback.
			 menuItemText = LocalisationManager.getStringOrDefault(localisedKey,LocalisationManager.getString(localisedKey));
			
			 listText.setText(menuItemText);
			 listImageView.setImageDrawable(menuItemIcon);
			
			// StateListDrawable uses the first matching state, and WILD_CARD matches every state,
			// so the pressed entry has to be added before it.
			StateListDrawable bgstateListDrawable = new StateListDrawable();
			bgstateListDrawable.addState(new int [] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#ff00ffc6")));
			bgstateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor("#ff262b2e")));
			listLayout.setBackgroundDrawable(bgstateListDrawable);
			
			return listLayout;
		}

		public MenuAdapter(Context context,MenuItem[] objects) {
			super(context,-1,-1,objects);
		}
	}
}
