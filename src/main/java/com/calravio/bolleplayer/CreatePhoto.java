/*
 * Shows the templates of the category picked earlier and opens the photo step for the one tapped.
 * onCreate parses the raw XML resource named by SharedData.selectedTemplateXMLName into a new
 * TemplateSet kept in SharedData.set. It lists each template through CategoryArrayAdapter. A tap
 * stores the chosen template in SharedData.selectedTemplate and then starts TemplateSelectPhoto.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

public class CreatePhoto extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_template);

		// read the templates of the chosen category from res/raw/<xml name>.xml
		SharedData.set = new TemplateSet();
		// A missing resource or bad XML is only logged. The screen still opens and lists whatever
		// SharedData.set holds.
		try {
			int resID = getResources().getIdentifier(
					SharedData.selectedTemplateXMLName, "raw", getPackageName());
			InputStream is = getResources().openRawResource(resID);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// SharedData.set is passed as the SAX handler, so parsing fills its templates in
			// place.
			factory.newSAXParser().parse(is, SharedData.set);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// each template is shown by its thumb and title
		ArrayList<Category> list = new ArrayList<Category>();
		for (TemplateSet.Template t : SharedData.set.templates) {
			list.add(new Category(t.title, "", t.thumbName));
		}
		ListView coverflow = (ListView) findViewById(R.id.coverflow);
		coverflow.setAdapter(new CategoryArrayAdapter(getApplicationContext(),
				R.layout.category_item, list));
		coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions equal template indexes because the list was built from templates
				// in the same order.
				SharedData.selectedTemplate = SharedData.set.templates.get(position);
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), TemplateSelectPhoto.class);
				startActivity(intent);
			}
		});
	}
}
