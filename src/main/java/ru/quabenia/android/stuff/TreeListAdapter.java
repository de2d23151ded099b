/*
 * Shows a lazily loaded tree as a flat list, in which level nodes expand or collapse on click and
 * leaf clicks go to the subclass. A level's children come from a NodeLoader obtained by the
 * level's id, and are loaded only on first expansion or when a visibility update needs them.
 * Positions are resolved by walking visible nodes depth-first with a NodeIterator, which counts
 * the position down and records depth for indentation. A search string hides nodes whose names
 * lack it and expands levels that hold matches; count and nodeByPos skip hidden nodes.
 */
package ru.quabenia.android.stuff;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import ru.quabenia.android.R;

public abstract class TreeListAdapter extends BaseAdapter {
	static final int LEVEL_NODE_VIEW_TYPE = 0;
	static final int LEAF_VIEW_TYPE = 1;
	final RootNode mRootNode;
	protected abstract LayoutInflater getLayoutInflater();
	protected abstract NodeLoader getNodeLoader(int root_id);
	protected abstract boolean leafClick(int id, String name);
	/**
	 * getNodeLoader runs from this constructor before subclass fields are initialised, so it must
	 * not depend on them; the root's children load at once from loader id 0.
	 */
	protected TreeListAdapter() {
		mRootNode = new RootNode(getNodeLoader(0));
	}
	/**
	 * Contract used by load: after next returns a child name, id and childs describe that same
	 * child, and a childs value of 0 makes a leaf.
	 */
	public interface NodeLoader extends Iterator<String> {
		int id();
		int childs();
	}
	String mSearchString = null;
	public void setSearchString(String string) {
		// Strings shorter than two characters clear the filter.
		if(string == null || string.length() < 2)
			string = null;
		if(mSearchString != null || string != null) {
			// Rebuilds visibility only when the filter actually changes, and while filtering
			// expands every level that has a match.
			if(mSearchString == null || string == null || mSearchString.compareTo(string) != 0) {
				mSearchString = string;
				// Clearing passes false, so levels expanded by an earlier search stay expanded.
				// Each update loads every level not yet loaded, so the first one walks the whole
				// tree through the loaders.
				mRootNode.updateVisibility(mSearchString != null);
				notifyDataSetChanged();
			}
		}
	}
	/**
	 * Positions with no node get a NullNode, so callers can use isLeaf, onClick and mNodeId
	 * without null checks; its id is -1.
	 */
	Node node(int position) {
		NodeIterator iter = new NodeIterator(position);
		Node res = mRootNode.nodeByPos(iter);
		if(res == null)
			res = new NullNode();
		return res;
	}
	abstract class Node {
		protected boolean nodeVisible = true;
		protected final String mNodeName;
		protected final int mNodeId;
		protected Node(int id, String name) {
			mNodeName = name;
			mNodeId = id;
		}
		public boolean updateVisibility(boolean expandMatches) {
			// Case-sensitive substring match on the name; with no filter, every node is visible.
			nodeVisible = mSearchString == null || mNodeName.contains(mSearchString);
			return nodeVisible;
		}
		public abstract int count();
		public abstract Node nodeByPos(NodeIterator pos);
		public abstract boolean isLeaf();
		public abstract int getViewType();
		public abstract View getView(View convertView, ViewGroup parent, int level);
		public boolean onClick(View v) {
			return false;
		}
	}
	final class NullNode extends Node {
		public NullNode() {
			super(-1, "");
		}

		@Override
		public int count() {
			return 0;
		}

		@Override
		public Node nodeByPos(NodeIterator pos) {
			return null;
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public int getViewType() {
			return -1;
		}

		@Override
		public View getView(View convertView, ViewGroup parent, int level) {
			return convertView;
		}
	}
	/**
	 * Example: depth 2 gives 45 pixels of left padding, and leaves add 13 more.
	 */
	int calculatePadding(int level) {
		return 5 + 20 * level;
	}

	class LeafNode extends Node {
		public LeafNode(int id, String name) {
			super(id, name);
		}
		@Override
		public final boolean isLeaf() {
			return true;
		}
		@Override
		public final int count() {
			return nodeVisible ? 1 : 0;
		}
		@Override
		public final Node nodeByPos(NodeIterator pos) {
			return nodeVisible ? pos.tryThis(this) : null;
		}
		@Override
		public final int getViewType() {
			return LEAF_VIEW_TYPE;
		}
		@Override
		public View getView(View convertView, ViewGroup parent, int level) {
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.tree_list_leaf, parent, false); 
			TextView mText = (TextView)convertView.findViewById(R.id.TextField);
			mText.setPadding(calculatePadding(level) + 13, 0, 0, 0);
			mText.setText(mNodeName);
			return mText;
		}
		public boolean onClick(View v) {
			return leafClick(mNodeId, mNodeName);
		}
	}

	/**
	 * nodes stays null until load runs. itemCount starts as the loader's child-count hint and is
	 * replaced by the real count once loading finishes.
	 */
	class LevelNode extends Node {
		int itemCount;
		protected Node[] nodes;
		protected boolean expanded = false;
		protected boolean levelVisible = true;
		public LevelNode(int id, String name, int items) {
			super(id, name);
			itemCount = items;
		}
		@Override
		public final boolean isLeaf() {
			return false;
		}
		public final void load(NodeLoader loader) {
			// The hint only sizes the list; 20 is used when the hint is 0.
			ArrayList<Node> vector = new ArrayList<Node>(itemCount != 0 ? itemCount : 20);
			int counter = 0;
			// the loader signals its end by returning null
			while(true) {
				String name = loader.next();
				if(name == null)
					break;
				counter++;
				int id = loader.id();
				int items = loader.childs();
				if(items == 0)
					vector.add(new LeafNode(id, name));
				else
					vector.add(new LevelNode(id, name, items));
			}
			itemCount = counter;
			nodes = vector.toArray(new Node[counter]);
		}
		@Override
		public boolean updateVisibility(boolean expandMatches) {
			if(nodes == null)
				load(getNodeLoader(mNodeId));
			boolean anyVisible = false;
			for(Node a: nodes)
				anyVisible = a.updateVisibility(expandMatches) || anyVisible;
			// This only ever adds expansion, and only when a search finds a visible child.
			expanded = expanded || anyVisible && expandMatches;
			// A level is visible only through its children; a match on its own name does not
			// count.
			nodeVisible = anyVisible;
			return nodeVisible;
		}
		@Override
		public int count() {
			if(!nodeVisible)
				return 0;
			int res = 1;
			if(expanded) {
				for(Node a: nodes)
					res += a.count();
			}
			return res;
		}
		@Override
		public Node nodeByPos(NodeIterator pos) {
			if(!nodeVisible)
				return null;
			Node testres = pos.tryThis(this);
			if(testres != null)
				return testres;
			if(expanded) {
				pos.down();
				for(Node a: nodes) {
					testres = a.nodeByPos(pos);
					if(testres != null)
						return testres;
				}
				pos.up();
			}
			return null;
		}
		@Override
		public final int getViewType() {
			return LEVEL_NODE_VIEW_TYPE;
		}
		void setSign(TextView mText) {
			if(expanded)
				mText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.minus, 0, 0, 0);
			else
				mText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus, 0, 0, 0);
		}
		@Override
		public View getView(View convertView, ViewGroup parent, int level) {
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.tree_list_node, parent, false); 
			TextView mText = (TextView)convertView.findViewById(R.id.TextField);
			setSign(mText);
			mText.setPadding(calculatePadding(level), 0, 0, 0);
			mText.setText(mNodeName);
			return mText;
		}
		@Override
		public final boolean onClick(View v) {
			expanded = !expanded;
			if(expanded && nodes == null)
				load(getNodeLoader(mNodeId));
			notifyDataSetChanged();
			return true;
		}
	}
	/**
	 * The root takes no position and its own visibility is ignored; only its children are counted
	 * and searched, at depth 0.
	 */
	class RootNode extends LevelNode {
		public RootNode(NodeLoader loader) {
			super(0, "", 0);
			load(loader);
		}
		@Override
		public final int count() {
			int res = 0;
			for(Node a: nodes)
				res += a.count();
			return res;
		}
		@Override
		public final Node nodeByPos(NodeIterator pos) {
			Node testres;
			for(Node a: nodes) {
				testres = a.nodeByPos(pos);
				if(testres != null)
					return testres;
			}
			return null;
		}
	}
	/**
	 * index counts down the positions still to skip, and tryThis returns the node once it reaches
	 * 0.
	 */
	class NodeIterator {
		public NodeIterator(int i) {
			index = i;
		}
		int level = 0;
		int index;
		public int getLevel() {
			return level;
		}
		public void down() {
			level++;
		}
		public void up() {
			level--;
		}
		public Node tryThis(Node node) {
			if(index == 0)
				return node;
			--index;
			return null;
		}
	}
	@Override
	public final int getItemViewType(int position) {
		// A NullNode is not a leaf, so out-of-range positions report the level type.
		return node(position).isLeaf() ? LEAF_VIEW_TYPE : LEVEL_NODE_VIEW_TYPE;
	}
	@Override
	public final int getViewTypeCount() {
		return 2;
	}
	@Override
	public final int getCount() {
		return mRootNode.count();
	}
	@Override
	public final Object getItem(int position) {
		return null;
	}
	@Override
	public final long getItemId(int position) {
		return node(position).mNodeId;
	}
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		NodeIterator iter = new NodeIterator(position);
		Node no = mRootNode.nodeByPos(iter);
		return no != null ? no.getView(convertView, parent, iter.getLevel()) : convertView;
	}
	/**
	 * A leaf click goes to leafClick, and a level click toggles that level.
	 */
	public final boolean onClick(View v, int position) {
		return node(position).onClick(v);
	}
}
