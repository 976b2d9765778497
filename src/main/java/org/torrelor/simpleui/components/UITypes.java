package org.torrelor.simpleui.components;

import java.util.ArrayList;
import java.util.List;

import org.torrelor.simpleui.utils.UtilUI;

/** types of the themes: Bootstrap 4 class names and the page tree */
public class UITypes {

	public enum ButtonType {
		primary, secondary, success, danger, warning, info, light, dark, link, def;

		public String toString() {
			return this==def?"secondary":name();
		}
	}

	public enum ColSize {
		sm, md, lg, xl, def, none;

		public String toString() {
			return this==def?"sm":name();
		}
	}

	public enum HorizontalAlign {
		none, start, center, end, between, around
	}

	public enum VerticalAlign {
		none, start, center, end, baseline, stretch
	}

	public enum Transformation {
		none, lowercase, uppercase, capitalize
	}

	public enum VisibleType {
		def, readonly, disabled;

		/** a VisibleType, its name, or def for null and "" */
		public static VisibleType valueOf(Object visible) {
			if(visible instanceof VisibleType)
				return (VisibleType) visible;
			if(UtilUI.empty(visible))
				return def;
			return valueOf(String.valueOf(visible));
		}
	}

	public enum StyleClass {
		primary, secondary, success, danger, warning, info, light, dark;

		/** opening tag with class mainClass and the colour class */
		public static String toTag(String tag, StyleClass cl, String mainClass) {
			return "<"+tag+" class=\""+mainClass+(cl!=null?" bg-"+cl:"")+"\">";
		}
	}

	/** ordered items and sub trees, e.g. the page menu */
	public static class Tree<T> {
		public static final int NO_ORDER=-2;

		protected String name;
		protected List<Object> items=new ArrayList<>();
		protected List<Integer> orders=new ArrayList<>();

		public Tree() {
		}

		public Tree(String name) {
			this.name=name;
		}

		public String getName() {
			return name;
		}

		public int size() {
			return items.size();
		}

		/** an item or a sub Tree */
		public Object get(int i) {
			return items.get(i);
		}

		/** ordered items first, sorted by order; items without order follow as added */
		public Tree<T> add(int order, T item) {
			insert(order, item);
			return this;
		}

		protected void insert(int order, Object item) {
			int i=items.size();
			if(order!=NO_ORDER) {
				i=0;
				while(i<items.size()&&orders.get(i)!=NO_ORDER&&orders.get(i)<=order)
					i++;
			}
			items.add(i, item);
			orders.add(i, order);
		}

		/** sub tree of a '/' separated path, "" is this tree */
		public Tree<T> getTreeOf(String path, boolean create) {
			Tree<T> tree=this;
			for(String name:path.split("/")) {
				if(name.length()==0)
					continue;
				Tree<T> sub=null;
				for(Object item:tree.items) {
					if(item instanceof Tree&&name.equals(((Tree) item).getName()))
						sub=(Tree<T>) item;
				}
				if(sub==null) {
					if(!create)
						return null;
					sub=new Tree<>(name);
					tree.insert(NO_ORDER, sub);
				}
				tree=sub;
			}
			return tree;
		}

		/** {path, label} split at the last '/' */
		public static String[] splitTreeFile(String name) {
			int i=name.lastIndexOf('/');
			if(i==-1)
				return new String[] {"", name};
			return new String[] {name.substring(0, i), name.substring(i+1)};
		}
	}
}
