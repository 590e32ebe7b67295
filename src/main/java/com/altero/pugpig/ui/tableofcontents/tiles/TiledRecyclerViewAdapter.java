/*
 * Turns a list of sections into section rows, binding each row with the article list stored under
 * that section's title. Callers fill the sections and the title-keyed article map through the live
 * collections this class returns. Changes to edit mode, section order or selection rebind every
 * row through notifyDataSetChanged. The selected article is kept in a static field on the holder
 * class, so all holders share it.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;
import java.util.Collections;

public class TiledRecyclerViewAdapter extends RecyclerView.Adapter<TiledRecyclerViewHolder>
{
	/**
	 * List order sets the row positions; articles are looked up by title, so sections with the
	 * same title share one article list.
	 */
	protected final ArrayList<Section> _sections = new ArrayList<>();
	protected final SimpleArrayMap<String, ArrayList<Article>> _articles = new SimpleArrayMap<>();
    private boolean _editMode = false;

	protected final RecyclerViewDelegate _recyclerViewDelegate;

	public TiledRecyclerViewAdapter(RecyclerViewDelegate recyclerViewDelegate)
	{
		_recyclerViewDelegate = recyclerViewDelegate;
	}

	@Override
	public TiledRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflated against the parent without attaching, so the root layout params from the XML are applied.
		View itemLayoutView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.tableofcontents_tiled_section_item, parent, false);

		return new TiledRecyclerViewHolder(itemLayoutView, _recyclerViewDelegate);
	}

	@Override
	public void onBindViewHolder(TiledRecyclerViewHolder holder, int position)
	{
		Section section = sections().get(position);
		holder.bindData(section, articles().get(section.title()), _editMode);
	}

	@Override
	public int getItemCount()
	{
		return sections().size();
	}

	/**
	 * Returns the live list; the rows only reflect changes made through it after the adapter is
	 * notified.
	 */
	public ArrayList<Section> sections()
	{
		return _sections;
	}

	public SimpleArrayMap<String, ArrayList<Article>> articles()
	{
		return _articles;
	}

    public void setEditMode(boolean editMode)
	{
		_editMode = editMode;
		notifyDataSetChanged();
	}

    /**
     * Moves a section with adjacent swaps, so the sections in between shift by one. For example,
     * moving index 1 to 3 in [A,B,C,D] gives [A,C,B,D], then [A,C,D,B]. Calls made outside edit
     * mode are ignored.
     */
    public void moveSection(int sectionFrom, int sectionTo)
    {
        if (_editMode)
        {
            if (sectionFrom > sectionTo)
                for (int i = sectionFrom; i > sectionTo; i--)
                    Collections.swap(sections(), i, i - 1);
            else
                for (int i = sectionFrom; i < sectionTo; i++)
                    Collections.swap(sections(), i, i + 1);
            notifyDataSetChanged();
        }
    }

	public void setSelectedArticle(PPUniquePageToken pageToken)
	{
		// Stored statically, so every holder compares its tiles against it on the next bind.
		TiledRecyclerViewHolder.selectedArticleToken = pageToken;
		notifyDataSetChanged();
	}
}
