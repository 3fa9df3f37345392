/*
 * Shows all categories in a sortable list backed by one ArrayList that the adapter shares, so
 * refreshData, remove and reorder change that list in place and then notify the adapter. Tapping a
 * row or the add entry opens CategoryActivity for a result, and any return reloads the list from
 * the database. Dragging reorders rows and renumbers user order in memory only; onPause writes
 * every modified category back. Swipe removal and the context menu delete at once, but never the
 * default category. A top-bar popup menu, whose open state is a static flag, offers add, and back
 * closes it first.
 */
package com.eldetec.ontrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.eldetec.android.widgets.SortableListView;
import com.eldetec.ontrack.base.BaseListActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.util.Common;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;
import java.util.Collections;

public class CategoryListActivity extends BaseListActivity {
   private static final int MENU_ADD_ITEM = 0;
   private static final int MENU_DELETE_ITEM = 2;
   private static final int ACTIVITY_ADD_CATEGORY = 0;
   private static final int ACTIVITY_EDIT_CATEGORY = 1;
   
   private ArrayList<Category> categories;
   
   /**
    * Static, so the open state is shared by every instance and outlives a recreated activity while
    * the process lives; showHideMenu applies it to the view.
    */
   private static boolean menu_opened = false;
   
   @Override
   protected void onResume() {
      super.onResume();
      
      CanOne.logState(getString(R.string.canone_state_categories_page));
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.sortable_list);
     ((TextView)findViewById(R.id.top_bar_title)).setText(R.string.categories);
     // initMenu runs before showHideMenu so the popup is set up before its visibility is taken
     // from the flag.
     initMenu();
     showHideMenu();
      findViewById(R.id.v40_add_add_another_btn).setOnClickListener(new View.OnClickListener() {
         public void onClick (
            @SuppressWarnings("unused") View v) {
            CategoryListActivity.this.addAnotherPressed();
         }        
      });
      // initializeData creates the categories list and its adapter, which the listeners read when
      // they fire and onPause expects to exist.
      initialize();
      initializeData();
   }
   
   private void  addAnotherPressed()
   {
      Intent intent = new Intent(getApplicationContext(),CategoryActivity.class);
      startActivityForResult(intent, ACTIVITY_ADD_CATEGORY);      
   }
   /**
    * Saves each category whose isModified is true, which includes order changes from reorder,
    * since reorder itself does not write.
    */
   @Override 
   protected void onPause () {
      DatabaseHelper dbh = new DatabaseHelper(this);
      try {
         for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).isModified()) {
               dbh.getCategoryDAO().save(categories.get(i));
            }
         }            
      } finally {
         dbh.close();
      }   
      super.onPause();
   }
   
   @Override
   protected void onDestroy() {
      // reset default data binder
      getListView().setAdapter(null);
      // reset listeners
      ((SortableListView)getListView()).setDropListener(null);
      ((SortableListView)getListView()).setRemoveListener(null);
      super.onDestroy();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // info.position indexes categories directly, which holds because the adapter is built on
      // this same list.
      Category category = categories.get(info.position);
      String title = category.getName();
      menu.setHeaderTitle(title);
      // Delete is shown but disabled for the default category.
      menu.add(0, MENU_DELETE_ITEM, 0, R.string.delete).setEnabled(!category.isDefault());
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      switch (item.getItemId()) {
      case MENU_DELETE_ITEM:
         remove(info.position);
         return true;
      }
      return false;
   }

   /**
    * Reloads whatever the result code, since the editor may have added, changed or deleted a
    * category.
    */
   @Override
   protected void onActivityResult (
      @SuppressWarnings("unused") int requestCode, 
      @SuppressWarnings("unused") int resultCode, 
      @SuppressWarnings("unused") Intent data) {
      // reload data after the edit activity returns
      refreshData();      
   }
   
   protected void initialize() {
      // Disable cache color hint
      getListView().setCacheColorHint(0);
      getListView().setOnCreateContextMenuListener(this);
      getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick (
            @SuppressWarnings("unused") AdapterView<?> adapterView,
            @SuppressWarnings("unused") View view, 
            int position,
            @SuppressWarnings("unused") long id) {
            Intent intent = new Intent(CategoryListActivity.this, CategoryActivity.class);
            // Passes the row's category id so CategoryActivity opens in edit mode.
            intent.putExtra(CategoryActivity.EXTRA_INFO_CATEGORY_ID, categories.get(position).getId());
            CategoryListActivity.this.startActivityForResult(intent, ACTIVITY_EDIT_CATEGORY);
         }
      });
      SortableListView.DropListener dropListener = new SortableListView.DropListener() {
         public void drop(int from, int to) {
            reorder (from,to);
         }         
      };
      ((SortableListView)getListView()).setDropListener(dropListener);

      SortableListView.RemoveListener removeListener = new SortableListView.RemoveListener() {
         public void remove(int position) {
            // As in the context menu, the default category is never deleted.
            if (!categories.get(position).isDefault()) {
               CategoryListActivity.this.remove(position);
            }
         }         
      };         
      ((SortableListView)getListView()).setRemoveListener(removeListener);
      Common.checkEditableActivityFirstRun(this);
   }
   
   /**
    * Clears and refills the same list instead of replacing it, because the adapter holds this
    * list; a new list would leave the adapter showing the old one.
    */
   protected void refreshData() {
      DatabaseHelper dbh = new DatabaseHelper(this);
      try {
         categories.clear();
         Collections.addAll(categories, dbh.getCategoryDAO().getCategories());
         ((ArrayAdapter<Category>) getListView().getAdapter()).notifyDataSetChanged();
      } finally {
         dbh.close();
      }      
   }
   
   protected void initializeData() {
      DatabaseHelper dbh = new DatabaseHelper(this);
      try {
         // The list handed to the adapter here is the one every later method changes.
         categories = new ArrayList<Category>();
         Collections.addAll(categories, dbh.getCategoryDAO().getCategories());
         ArrayAdapter<Category> adapter = new ArrayAdapter<Category> (this,R.layout.sortable_disclosure_list_item_light,R.id.item,categories);
         getListView().setAdapter(adapter);        
      } finally {
         dbh.close();
      }
   }

   /**
    * Removes from memory first, then deletes in the database; the swipe listener checks for the
    * default category before calling this, and the context menu disables the entry for it.
    */
   private void remove (int position) {
      Category category = categories.remove(position);      
      DatabaseHelper dbh = new DatabaseHelper(this);
      try {
         dbh.getCategoryDAO().delete(category);
         ((ArrayAdapter<Category>) getListView().getAdapter()).notifyDataSetChanged();
      } finally {
            dbh.close();
      }          
   }
   /**
    * The target index counts the dragged row's old slot, so it drops by one when moving down. With
    * five rows, moving from 1 to 4 removes index 1, turns 4 into 3 and inserts there. Every row
    * then gets a userOrder equal to its new index.
    */
   private void reorder (int from, int to) {
      Category category = categories.remove(from);
      if (to > from) {
         to--;
      }
      categories.add(to, category);
      for (int i = 0; i < categories.size(); i++) {
         categories.get(i).setUserOrder(i);
      }
      ((ArrayAdapter<Category>) getListView().getAdapter()).notifyDataSetChanged();
  } 
   
   protected void showHideMenu() {
     View menu_view = findViewById (R.id.v40_menu);
     if (menu_opened) {
        menu_view.setVisibility(View.VISIBLE);
     } else {
        menu_view.setVisibility(View.GONE);
     }
  }       

  protected void initMenu() {
     View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {
        public void onClick (
          View v) {
           View menu_view = findViewById (R.id.v40_menu);
           if(menu_view != null) {
              // The top-bar button only opens the menu; every other wired view closes it. The
              // title icon also calls onBackPressed, which only closes the menu while it is open
              // and otherwise leaves the screen.
              if (v == (findViewById(R.id.top_bar_menu_btn))) {
                 menu_opened = true;
              }
              else {
                  if (v == findViewById(R.id.top_bar_icon_title)) {
                     onBackPressed();
                  } else if (v == menu_view.findViewById(R.id.v40_menu_tools)) {
                     addAnotherPressed();
                  }
                                   
                 menu_opened = false;
              }
              showHideMenu();       
           }
        }        
     };            

     View menu_view = findViewById (R.id.v40_menu);

     // Hides every entry but tools, which is relabeled as add.
     menu_view.findViewById(R.id.v40_menu_separator_1).setVisibility(View.GONE);
     menu_view.findViewById(R.id.v40_menu_separator_2).setVisibility(View.GONE);
     menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
     menu_view.findViewById(R.id.v40_menu_about).setVisibility(View.GONE);
     menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);
     menu_view.findViewById(R.id.v40_menu_settings).setVisibility(View.GONE);
          
     ((Button)menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.v40_text_add);
     
     findViewById(R.id.top_bar_icon_title).setOnClickListener(clck_lsnr_4_menu);
     
     findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);
     // Tapping the menu background closes the menu.
     menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);

     menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);

  }  

  @Override
  public void onBackPressed() {
     // Back closes an open menu first and leaves the screen only when the menu is already closed.
     if (menu_opened) {
        menu_opened = false;
        showHideMenu();
     } else {
        super.onBackPressed();
     }
  }   
  

}
