package net.vallara.ads.common.layout;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Applies a layout JSON's view properties. Sizes are in dp ("match" and "wrap" also do for width
 * and height), colours "#RRGGBB", "src" an image file beside the layout; "nickName" names a view
 * for constraints and controllers; "constraint" {side, to (a nickname or "parent"), toSide,
 * margin} and "guide" {orientation, percent} place views in a ConstraintLayout.
 */
class LayoutHelper {
    /**
     * The leading "" makes each side's index its ConstraintSet constant, LEFT 1 to END 7, and an
     * unknown side gives 0 or -1.
     */
    private static final List<String> SIDES = Arrays.asList("", "left", "right", "top", "bottom", "baseline", "start", "end");

    /**
     * Params of the parent's own type, so the parent accepts them; other parents get plain margin
     * params.
     */
    static ViewGroup.LayoutParams createLayoutParams(ViewGroup parent) {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (parent instanceof ConstraintLayout) {
            return new ConstraintLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(wrap, wrap);
        }
        return new ViewGroup.MarginLayoutParams(wrap, wrap);
    }

    static String getNickName(View view, List<ViewProperty> properties) {
        for (ViewProperty property : properties) {
            if ("nickName".equals(property.name)) {
                // The first nickName wins, and its value is taken as text.
                return String.valueOf(property.value);
            }
        }
        return null;
    }

    static void applyProperties(View view, List<ViewProperty> properties, ViewGroup parent, Map<String, Integer> keyedIds) {
        Context context = view.getContext();
        for (ViewProperty property : properties) {
            // Every value is read as text; a JSON number 16 becomes "16".
            String text = String.valueOf(property.value);
            switch (property.name) {
                case "width":
                    // The view must already hold layout params, such as those from
                    // createLayoutParams.
                    view.getLayoutParams().width = size(context, text);
                    break;
                case "height":
                    view.getLayoutParams().height = size(context, text);
                    break;
                case "padding":
                    int padding = size(context, text);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case "backgroundColor":
                    // parseColor throws on a malformed colour.
                    view.setBackgroundColor(Color.parseColor(text));
                    break;
                case "text":
                    if (view instanceof TextView) {
                        ((TextView) view).setText(text);
                    }
                    break;
                // Text size is in sp, unlike the other sizes, which are in dp.
                case "textSize":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(text));
                    }
                    break;
                case "textColor":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(Color.parseColor(text));
                    }
                    break;
                case "orientation":
                    if (view instanceof LinearLayout) {
                        ((LinearLayout) view).setOrientation("vertical".equals(text) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    }
                    break;
                case "src":
                    if (view instanceof ImageView) {
                        // When no stream opens, the image view stays as it was.
                        InputStream in = ViewSource.resolve(property.source, text).openStream(context);
                        if (in != null) {
                            ((ImageView) view).setImageBitmap(BitmapFactory.decodeStream(in));
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Setting the params again makes the view lay out with the changed width and height.
        view.setLayoutParams(view.getLayoutParams());
    }

    static void applyConstraints(View child, ViewGroup parent, ConstraintSet set, List<ViewProperty> properties, Map<String, Integer> keyedIds) {
        if (child == null) {
            return;
        }
        for (ViewProperty property : properties) {
            if (!(property.value instanceof JSONObject)) {
                continue;
            }
            JSONObject json = (JSONObject) property.value;
            if ("constraint".equals(property.name)) {
                // A missing "to" means the parent; a nickname not in keyedIds skips the
                // constraint.
                String to = json.optString("to", "parent");
                Integer target = "parent".equals(to) ? Integer.valueOf(ConstraintSet.PARENT_ID) : keyedIds.get(to);
                int side = SIDES.indexOf(json.optString("side"));
                // toSide defaults to side: {side: "left"} alone pins the left edge to the target's
                // left.
                int toSide = SIDES.indexOf(json.optString("toSide", json.optString("side")));
                // A missing or unknown side indexes 0 or -1 and is skipped.
                if (target != null && side > 0 && toSide > 0) {
                    set.connect(child.getId(), side, target, toSide, size(child.getContext(), json.optString("margin", "0")));
                }
            } else if ("guide".equals(property.name)) {
                set.create(child.getId(), "vertical".equals(json.optString("orientation"))
                        ? ConstraintSet.VERTICAL_GUIDELINE : ConstraintSet.HORIZONTAL_GUIDELINE);
                // The percent runs from 0 to 1; when it is missing the guide sits in the middle,
                // at 0.5.
                set.setGuidelinePercent(child.getId(), (float) json.optDouble("percent", 0.5));
            }
        }
    }

    /**
     * Hands each field named with ViewName the view of that nickname, when the layout has one.
     */
    static void bindController(Object controller, View root, Map<String, Integer> keyedIds) throws IllegalAccessException {
        // getFields sees only public fields, inherited ones included, so ViewName on a private
        // field is ignored.
        for (Field field : controller.getClass().getFields()) {
            ViewName name = field.getAnnotation(ViewName.class);
            Integer id = name == null ? null : keyedIds.get(name.value());
            if (id != null) {
                // findViewById gives null when the view is not under root.
                field.set(controller, root.findViewById(id));
            }
        }
    }

    private static int size(Context context, String value) {
        if ("match".equals(value)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else if ("wrap".equals(value)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Example: "8" on a screen of density 2.0 gives 16 px, and the cast drops any fraction; a
        // non-number throws NumberFormatException.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value), context.getResources().getDisplayMetrics());
    }
}
