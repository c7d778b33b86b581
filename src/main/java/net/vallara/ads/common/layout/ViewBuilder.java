/*
 * Parses a JSON layout description into a tree of ViewBuilder nodes, then turns that tree into
 * live Android views by reflection. fromJson calls parseNode recursively: each node resolves its
 * "widget" class, keeps the valid entries of "properties" and recurses into "views". inflate then
 * runs fixed passes in order. createView builds views depth-first and records nickname-to-id
 * pairs. Properties are applied to each group's children once all siblings exist. applyConstraints
 * sets ConstraintLayout constraints, and last an optional controller is bound. One keyed-id map is
 * shared by every pass, so nicknames resolve across the whole tree.
 */
package net.vallara.ads.common.layout;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.core.CrashlyticsCore;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBuilder {
    /**
     * Shared by all builders and all inflations; each created view takes the current value as its
     * id and then increments it, so the first view gets 13, the next 14, and so on.
     */
    private static int nextViewId = 13;

    private List<ViewBuilder> children = new ArrayList<ViewBuilder>();
    private List<ViewProperty> properties = new ArrayList<ViewProperty>();
    private Class viewClass;
    /**
     * Set by createView and cleared at the end of applyConstraints, so it is non-null only between
     * those two passes.
     */
    private View view;

    /**
     * Always returns a builder; parse and lookup errors are logged and leave it partly filled,
     * e.g. viewClass null, which createView later turns into a null view.
     */
    private static ViewBuilder parseNode(Context context, ViewSource source, JSONObject root) {

        ViewBuilder builder = new ViewBuilder();
        try {
            String widget = root.getString("widget");
            if (!widget.contains(".")) {
                // Short widget names are looked up under these packages in order
                List<String> prefixes = Arrays.asList(
                        "android.widget.",
                        "android.support.constraint.",
                        "net.vallara.ads.common.UI.",
                        "net.vallara.ads.base.ContainerView."
                );
                // Class.forName throws for each missing candidate, so "TextView" resolves at the
                // first prefix, while an unknown name logs one exception per prefix and leaves
                // viewClass null.
                for (String prefix : prefixes) {
                    String className = prefix + widget;
                    try {
                        builder.viewClass = Class.forName(className);
                        if (builder.viewClass != null) {
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } else {
                // A name containing a dot is taken as a fully qualified class name.
                try {
                    builder.viewClass = Class.forName(widget);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }

        // Kept in a separate try so a missing "widget" key does not stop properties and children
        // from being read.
        try {
            JSONArray properties = root.optJSONArray("properties");
            if (properties != null) {
                for (int i = 0; i < properties.length(); i++) {
                    ViewProperty property = new ViewProperty(source, properties.getJSONObject(i));
                    // Entries whose isValid is false are dropped here and never reach
                    // LayoutHelper.
                    if (property.isValid()) {
                        builder.properties.add(property);
                    }
                }
            }


            JSONArray jsonChildren = root.optJSONArray("views");
            if (jsonChildren != null) {
                // A JSONException on any entry, e.g. one that is not an object, ends this loop but
                // keeps the children already added; a bad property entry above skips the children
                // entirely.
                for (int i = 0, n = jsonChildren.length(); i < n; i++) {
                    ViewBuilder child = parseNode(context, source, jsonChildren.getJSONObject(i));
                    if (child != null) {
                        builder.children.add(child);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        return builder;
    }

    /**
     * Returns null when the class is unresolved or cannot be built; the class needs a public
     * constructor taking a single Context, since getConstructor finds only public ones.
     */
    private View createView(Context context, ViewBuilder parent, ViewGroup parentStub, HashMap<String, Integer> keyedIdMap) {
        if (viewClass == null) {
            return null;
        }

        View thisView = null;
        try {
            thisView = (View) viewClass.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        if (thisView == null) {
            return null;
        }
        // Kept so applyConstraints can reach this view after the whole tree exists.
        view = thisView;


        thisView.setId(nextViewId);
        ++nextViewId;

        // Params are derived from parentStub, the group this view is added to, or inflate's
        // container for the root.
        thisView.setLayoutParams(LayoutHelper.createLayoutParams(parentStub));

        // Registered before children are built; a duplicate nickname overwrites the earlier entry,
        // so the later view's id wins.
        String nickName = LayoutHelper.getNickName(thisView, properties);
        if (!TextUtils.isEmpty(nickName)) {
            keyedIdMap.put(nickName, thisView.getId());
        }

        if (thisView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) thisView;
            List<Pair<ViewBuilder, View>> childViews = new ArrayList<Pair<ViewBuilder, View>>();

            for (ViewBuilder child : children) {
                View childView = child.createView(context, this, group, keyedIdMap);
                if (childView != null) {
                    // Guidelines are not added to the group here but stay in childViews, so their
                    // properties are still applied below.
                    if (!(childView instanceof Guideline)) {
                        group.addView(childView);
                    }

                    childViews.add(new Pair<ViewBuilder, View>(child, childView));
                }
            }

            // Runs only after every sibling is created, so a property naming a later sibling's
            // nickname already finds its id in keyedIdMap.
            for (Pair<ViewBuilder, View> pair : childViews) {
                LayoutHelper.applyProperties(pair.second, pair.first.properties, group, keyedIdMap);
            }

        }
        return thisView;
    }


    /**
     * A null root gives null; otherwise a tree is returned even when parts of the JSON failed to
     * parse.
     */
    public static ViewBuilder fromJson(Context context, ViewSource source, JSONObject root) {
        if (root == null) {
            return null;
        }

        return parseNode(context, source, root);
    }

    /**
     * Clones the layout's current constraints into one ConstraintSet, lets LayoutHelper add each
     * child's constraints, then applies the set once. The recursion covers nested layouts. A node
     * whose view is null returns early, which skips its whole subtree.
     */
    private void applyConstraints(HashMap<String, Integer> keyedIdMap) {
        if (view == null) {
            return;
        }
        // isAssignableFrom also accepts subclasses of ConstraintLayout.
        if (ConstraintLayout.class.isAssignableFrom(viewClass)) {
            ConstraintLayout layout = (ConstraintLayout) view;
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);

            for (ViewBuilder child : children) {
                LayoutHelper.applyConstraints(child.view, (ViewGroup) this.view, set, child.properties, keyedIdMap);
            }

            set.applyTo(layout);
        }

        for (ViewBuilder child : children) {
            child.applyConstraints(keyedIdMap);
        }

        // Dropping the reference stops the builder from holding the view tree; calling this again
        // without createView does nothing.
        view = null;

    }

    /**
     * Steps must run in this order: views and ids first, then properties, then constraints that
     * read those ids, then the controller. The controller class needs a public no-argument
     * constructor; if it fails, the error is logged and the root is returned without a tag.
     */
    public View inflate(Context context, ViewGroup container, Class controllerClass) {

        HashMap<String, Integer> keyedIds = new HashMap<String, Integer>();

        View root = createView(context, null, container, keyedIds);
        if (root == null) {
            return null;
        }

        // createView applies properties only to children, so the root's own properties are applied
        // here.
        LayoutHelper.applyProperties(root, properties, container, keyedIds);

        applyConstraints(keyedIds);
        if (controllerClass != null) {
            try {
                Object controller = controllerClass.getConstructor().newInstance();
                LayoutHelper.bindController(controller, root, keyedIds);
                // Stored as the root's tag so the controller stays reachable from the view.
                root.setTag(controller);
            } catch (InstantiationException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {
                }
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {
                }
            }
        }


        return root;
    }

}
