/*
 * Shows a list of three fixed photo categories and opens the matching screen when one is tapped.
 * onCreate builds Category entries and gives them to a CategoryArrayAdapter. onListItemClick reads
 * the tapped entry back from the adapter by position, records its template name in
 * SharedData.selectedTemplateXMLName and starts either CustomIDPhoto or CreatePhoto.
 */
package com.calravio.bolleplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class Categories extends ListActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      //set array adapter for list
      ArrayList<Category> list = new ArrayList<Category>();
      // Arguments are label, template name and icon name; the add order is the position order that
      // onListItemClick looks up.
      Category category = new Category("ID Photo", "idphoto", "thumb_idphoto");
      list.add(category);
      category = new Category("Templates", "misc", "thumb_misc");
      list.add(category);
      category = new Category("Custom Size", "custom", "thumb_id_custom");
      list.add(category);
      
    CategoryArrayAdapter adapter = new CategoryArrayAdapter(
            getApplicationContext(), R.layout.category_item, list);
    setListAdapter(adapter);

   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);

      //you clicked on some item. Get its object using position
      Category category = (Category) getListAdapter().getItem(position);
      // compareTo returns 0 only for equal strings, so just the "custom" entry takes this branch,
      // and it clears the shared template name instead of storing its own.
      if(category.xmlName.compareTo("custom") == 0) {
        SharedData.selectedTemplateXMLName = "";
      	try {
      		Intent intent = new Intent();
      		intent.setClass( getBaseContext(), CustomIDPhoto.class );
              startActivity(intent);
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
      else {
      	SharedData.selectedTemplateXMLName = category.xmlName;
      	try {
      		Intent intent = new Intent();
            intent.setClass(
            		getBaseContext(), CreatePhoto.class );
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
      }
   }
}
