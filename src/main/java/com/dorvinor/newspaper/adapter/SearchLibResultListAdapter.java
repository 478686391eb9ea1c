/*
 * Binds library-wide search results to rows. Each row shows a blue date line when the article
 * carries a news-feed object, plus a title and content parsed as HTML. Tapping a row asks the
 * HomeActivity service to open that feed at the article's page and article id. Rows without a feed
 * object show no date and do nothing when tapped.
 */
package com.dorvinor.newspaper.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.NewsFeedObj;

import java.util.List;

public class SearchLibResultListAdapter extends ArrayAdapter<ArticleArticle> {
	Context context; 
	List<ArticleArticle> itemList;
	
	public SearchLibResultListAdapter(Context context, List<ArticleArticle> objects) {	
		super(context, R.layout.list_item_search_result, objects);
		
		this.context = context;
		this.itemList = objects;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		if (rowView == null) {
	      LayoutInflater inflater = (LayoutInflater) context
	          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // Rows are inflated from list_item_search_lib_result, the layout that holds the date
	      // view.
	      rowView = inflater.inflate(R.layout.list_item_search_lib_result, parent, false);
	    }
		
		TextView tv_result_title = (TextView) rowView.findViewById(R.id.tv_search_result_title);
		TextView tv_result_content = (TextView) rowView.findViewById(R.id.tv_search_result_content);

		ArticleArticle article = itemList.get(position);
		
		TextView tv_result_date = (TextView)rowView.findViewById(R.id.tv_search_result_date);
		// Visibility is set on every bind, so a recycled row never shows an earlier article's
		// date.
		if(article.getNewsFeedOjb()!=null){
			tv_result_date.setVisibility(View.VISIBLE);
			tv_result_date.setTextColor(Color.BLUE);
			tv_result_date.setText(article.getNewsFeedOjb().getDisplayDate());
		} else {
			tv_result_date.setVisibility(View.GONE);
		}
		
			/* display headline 1 */
			String processedTitle = article.getHeadline1();
			// The headline is parsed as HTML, so markup in it is rendered rather than shown as
			// text.
			if(processedTitle!=null && processedTitle.length()>0)
				tv_result_title.setText(Html.fromHtml(processedTitle));
			else
				tv_result_title.setText("");
				
			/* process and display content */
			String processedContent = String.format("%s%s", (article.getHeadline2()!=null?article.getHeadline2():""), (article.getContent()!=null?article.getContent():""));
			// Here newlines are removed outright, not turned into spaces, before the text is
			// parsed as HTML.
			if(processedContent!=null && processedContent.length()>0)
				tv_result_content.setText(Html.fromHtml(processedContent.replace("\n", "")));
			else
				tv_result_content.setText("");
		
		//handle the onclick event for listview items
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The article is looked up again from itemList at click time, using the position
				// captured at bind.
				ArticleArticle article = itemList.get(position);
				NewsFeedObj newsFeedObj = article.getNewsFeedOjb();
				if(newsFeedObj!=null) {
					// Reaches the reading service through the static HomeActivity instance and
					// passes the feed, the article's page number and its id.
					HomeActivity.getInstance().getService().startToRead(newsFeedObj, article.getPage_No(), article.getArticleId());
				}
			}
		});
				
	    return rowView;
	}     

}
