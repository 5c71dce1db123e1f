package com.drataro.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 邮箱输入框，输入时在下拉列表中提示常用邮箱后缀
 * 例如输入"abc"提示"abc@qq.com"等，输入"abc@1"提示"abc@126.com"、"abc@163.com"
 */
public class EmailAutoCompleteView extends AutoCompleteTextView {

	private static final String[] DOMAINS = { "@qq.com", "@mail.ustc.edu.cn",
			"@126.com", "@163.com", "@sina.com", "@sina.cn", "@hahu.edu.cn",
			"@sohu.com", "@gmail.com", "@outlook.com" };

	public EmailAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// suggestions start with the first character typed
		setThreshold(1);
		setAdapter(new EmailAdapter(context));
	}

	/**
	 * The suggestions for the text typed so far: the part before "@" followed by each domain
	 * that starts with what was typed after "@". A complete address gets no suggestion.
	 */
	private static List<String> getSuggestions(String text) {
		List<String> list = new ArrayList<String>();
		int at = text.indexOf('@');
		if (text.length() == 0 || at == 0) {
			return list;
		}
		String name = at < 0 ? text : text.substring(0, at);
		String typed = at < 0 ? "@" : text.substring(at).toLowerCase(Locale.US);
		for (int i = 0; i < DOMAINS.length; i++) {
			if (DOMAINS[i].startsWith(typed) && !DOMAINS[i].equals(typed)) {
				list.add(name + DOMAINS[i]);
			}
		}
		return list;
	}

	/**
	 * Builds its items from the typed text in its filter, so they need no fixed list.
	 */
	private static class EmailAdapter extends ArrayAdapter<String> {
		private Filter filter;

		public EmailAdapter(Context context) {
			super(context, android.R.layout.simple_dropdown_item_1line,
					new ArrayList<String>());
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new Filter() {

					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						List<String> list = getSuggestions(constraint == null ? ""
								: constraint.toString().trim());
						FilterResults results = new FilterResults();
						results.values = list;
						results.count = list.size();
						return results;
					}

					@SuppressWarnings("unchecked")
					@Override
					protected void publishResults(CharSequence constraint,
							FilterResults results) {
						setNotifyOnChange(false);
						clear();
						if (results.values != null) {
							List<String> list = (List<String>) results.values;
							for (int i = 0; i < list.size(); i++) {
								add(list.get(i));
							}
						}
						notifyDataSetChanged();
					}
				};
			}
			return filter;
		}
	}
}
