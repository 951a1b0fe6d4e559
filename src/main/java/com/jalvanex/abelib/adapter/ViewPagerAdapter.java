package com.jalvanex.abelib.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvanex.abelib.R;
import com.jalvanex.abelib.model.DemoHolder;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	private static final String TAG = "MyPagerAdapter";

	/**
	 * Pages removed in destroyItem are kept here and handed back by instantiateItem. Nothing
	 * limits the list's size.
	 */
	private ArrayList<View> mCacheViews = new ArrayList<View>();
	private LayoutInflater mInflater;
	private List<DemoHolder> mContent = new ArrayList<DemoHolder>();
	private Context mContext;

	// Gib an wie viele Seiten der ViewPager hat
	@Override
	public int getCount() {
		return mContent.size();
	}

	public ViewPagerAdapter(Context context, List<DemoHolder> content) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContent = content;

	}

	// Bestimme ob der ViewPager ein View für eine bestimmte Seite erzeugen soll
	// oder ob der ViewPager dafür den View nutzen soll welchen er bei der
	// Methode instantiateItem() zurückgeliefert bekommen hat
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so identity comparison is
		// enough here.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d(TAG, "about to instantiate a new item");
		View view = null;

		ViewPagerViewHolder holder = null;

		// Wenn wir noch ungenutzte Views haben dann nimm diese
		// anstatt neue zu instanzieren
		if (mCacheViews.isEmpty() == true) {
			// Generiere eine View um eine Seite zu erzeugen
			view = mInflater.inflate(R.layout.demo_layout, null);
			// mPosition is set only here. A view taken from the cache keeps the position of the
			// page it was first made for.
			holder = new ViewPagerViewHolder(position);
			holder.setRootView(view);
			// Setze den ViewHolder als Tag in der View damit wir diesen
			// jederzeit
			// leicht wieder zurückgeliefert bekommen
			view.setTag(holder);
		} else {
			Log.d(TAG, "getting page from cache");
			// Nutze die View mit Index 0 welche in unserem Cache ist
			view = mCacheViews.remove(0);

			// Um die passenden Daten später korrekt in der View zu setzen müssen
			// wir auch wieder den ViewHolder nutzen
			holder = (ViewPagerViewHolder) view.getTag();
		}
		// Content is bound for both fresh and cached views, so a reused view shows the requested
		// page and not its old one.
		holder.setContent(mContext.getResources(),
				position, mContent.get(position));
		// Wenn die View anzuzeigen ist muss gecheckt sein ob die View schon an
		// eine Eltern angehängt ist und sollte dies so sein muss die View von
		// der Eltern gelöst werden. Erst dann darf sie wieder angehangen werden
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		// Füge die View den ViewPager hinzu
		((ViewPager) container).addView(view, 0);
		return view;
	}

	/**
	 * A non-static inner class, so every holder is bound to an adapter instance.
	 */
	public abstract class AbstractViewHolder<TContent> {

		protected View mRootView;

		public int mPosition;

		public AbstractViewHolder(int position) {
			mPosition = position;
		}

		public void setRootView(View rootView) {
			mRootView = rootView;
		}

		public abstract void setContent(Resources res, int position,
				TContent content);
	}

	/**
	 * Entferne das Management der mitgelieferten View. Ich habe in diesem
	 * Beispiel die Views nicht gelöscht sondern zusätzlich in einem Cache
	 * abgespeichert. Dieses kann man prinzipiell machen aber man sollte dies
	 * bewusst machen und im Optimalfall auch einen Speichermanager einbauen.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager) container).removeView((View) view);
		// The view is detached first, so a cached view has no parent when it is reused.
		mCacheViews.add((View) view);
	}

	/**
	 * Eigener ViewHolder welcher ein ImageView enthält
	 */
	public class ViewPagerViewHolder extends
			AbstractViewHolder<DemoHolder> {

		private ImageView mImageView;

		@Override
		public void setContent(Resources res, int position,
				DemoHolder content) {
			
			// Each cached view carries its own holder in its tag, so the cached ImageView always
			// belongs to that view.
			getImageView().setImageResource(content.mResId);
				
			
		}

		public ViewPagerViewHolder(int position) {
			super(position);
		}

		private ImageView getImageView() {
			if (mImageView == null)
				mImageView = (ImageView) mRootView.findViewById(R.id.demo_imageview);
			return mImageView;
		}


	}
}
