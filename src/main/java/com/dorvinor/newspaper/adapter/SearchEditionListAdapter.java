/*
 * Binds in-edition search results to list rows, showing headline 1 as the title and headline 2
 * followed by the content as one line of text. Tapping a row passes the whole result list and that
 * row's index to MainPDFActivity.finishSearch.
 */
package com.dorvinor.newspaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.model.ArticleArticle;

import java.util.List;

public class SearchEditionListAdapter extends ArrayAdapter<ArticleArticle> {
	Context context; 
	List<ArticleArticle> itemList;
	MainPDFActivity activity;
	
	public SearchEditionListAdapter(Context context, List<ArticleArticle> objects, MainPDFActivity activity) {	
		super(context, R.layout.list_item_search_result, objects);
		
		this.context = context;
		this.itemList = objects;
		this.activity = activity;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		
		if (rowView == null) {
	      LayoutInflater inflater = (LayoutInflater) context
	          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // Inflates a row only when no recycled row is given; a recycled row is rebound in place.
	      rowView = inflater.inflate(R.layout.list_item_search_result, parent, false);
	    }
		
		TextView tv_result_title = (TextView) rowView.findViewById(R.id.tv_search_result_title);
		TextView tv_result_content = (TextView) rowView.findViewById(R.id.tv_search_result_content);

		ArticleArticle article = itemList.get(position);

		// A null or empty headline sets empty text, so a recycled row never keeps an earlier
		// title.
		String processedTitle = article.getHeadline1();
		if(processedTitle!=null && processedTitle.length()>0)
			tv_result_title.setText(processedTitle);
		else
			tv_result_title.setText("");
			
		// Null parts become "" so the format never prints the word null. Newlines are replaced by
		// spaces to keep the snippet on one line.
		String processedContent = String.format("%s%s", (article.getHeadline2()!=null?article.getHeadline2():""), (article.getContent()!=null?article.getContent():""));
		if(processedContent!=null && processedContent.length()>0)
			tv_result_content.setText(processedContent.replace("\n", " "));
		else
			tv_result_content.setText("");
		
		//handle the onclick event for listview items
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set again on every bind, so a recycled row reports its current
				// position.
				activity.finishSearch(itemList, position);
			}
		});
				
	    return rowView;
	}     
}
