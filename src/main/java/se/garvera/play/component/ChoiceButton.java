/*
 * A horizontal selector of up to three segments, built from an inflated layout whose three
 * TextViews act as the choices. The constructors call init, which inflates the layout into this
 * view and reads colors and texts from XML attributes. onFinishInflate then finds the children,
 * paints the first as selected, wires click handlers and collects the views into choiceViews. A
 * click or setSelectedIndex goes through selectView to recolor the segments and updates
 * selectedIndex; only clicks notify the OnSelectIndexListener. The child fields and choiceViews
 * are set only in onFinishInflate, so selectView and the public setters need it to have run first.
 */
package se.garvera.play.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hko.screen.R;

import java.util.ArrayList;

public class ChoiceButton extends LinearLayout {

    public interface OnSelectIndexListener {
        /**
         * Receives the index of the clicked segment (0, 1 or 2) and the control itself, after the
         * colors have already been updated.
         */
        void onSelect(int selectedIndex, ChoiceButton self);
    }

    private TextView firstChoiceView;
    private TextView secondChoiceView;
    private TextView thirdChoiceView;


    private ArrayList<TextView> choiceViews;
    private int unselectedColor, selectedColor, defaultColor, unselectedTextColor, selectedTextColor;
    private String firstText, secondText, thirdText;
    /**
     * Inside the anonymous click listeners this refers to the listener, so this field carries the
     * control into listener.onSelect.
     */
    private ChoiceButton self;
    /**
     * Starts at 0 to match onFinishInflate, which paints the first segment as selected.
     */
    private int selectedIndex = 0;
    private String tag = "ChoiceButton";
    private Context context;

    private OnSelectIndexListener listener = null;

    public void setOnSelectIndexListener(OnSelectIndexListener listener) {
        this.listener = listener;
    }

    public ChoiceButton(Context context) {
        super(context);
        init(context, null);
    }

    public ChoiceButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChoiceButton(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * Shared by all three constructors, so the layout and attribute values are in place before
     * onFinishInflate reads them.
     */
    private void init(final Context context, final AttributeSet attrs) {

        this.context = context;

        LayoutInflater vi;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // which is what lets findViewById find choice1 to choice3 later.
        vi.inflate(R.layout.choice_button, this);

        // Without attributes every color field stays 0 and the three texts stay null, so the third
        // segment is later hidden.
        if (attrs != null) {

            // defaultColor takes the unselectedColor attribute; the defaultColor attribute is not
            // read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.choice_button_attr);

            selectedColor = typedArray.getColor(R.styleable.choice_button_attr_selectedColor, Color.GREEN);
            unselectedColor = typedArray.getColor(R.styleable.choice_button_attr_unselectedColor, Color.GRAY);
            defaultColor = typedArray.getColor(R.styleable.choice_button_attr_unselectedColor, Color.GRAY);
            unselectedTextColor = typedArray.getColor(R.styleable.choice_button_attr_unselectedTextColor, Color.WHITE);
            selectedTextColor = typedArray.getColor(R.styleable.choice_button_attr_selectedTextColor, Color.WHITE);

            firstText = typedArray.getString(R.styleable.choice_button_attr_firstText);
            secondText = typedArray.getString(R.styleable.choice_button_attr_secondText);
            thirdText = typedArray.getString(R.styleable.choice_button_attr_thirdText);
            typedArray.recycle();

            Log.d(tag, firstText + "," + secondText + "," + thirdText);

        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.d(tag, "onLayout");
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        // Must be set before any click can fire, since all three handlers pass it to the listener.
        self = this;

        firstChoiceView = findViewById(R.id.choice1);
        // The first segment starts in the selected colors, and the other two start in the
        // unselected colors.
        firstChoiceView.setBackgroundColor(selectedColor);
        firstChoiceView.setText(firstText);
        firstChoiceView.setTextColor(selectedTextColor);
        firstChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectView(firstChoiceView);
                // The index is updated after selectView, so the listener always sees the new
                // value.
                selectedIndex = 0;
                if (listener != null) {
                    listener.onSelect(selectedIndex, self);
                }
            }
        });

        secondChoiceView = findViewById(R.id.choice2);
        secondChoiceView.setText(secondText);
        secondChoiceView.setBackgroundColor(unselectedColor);
        secondChoiceView.setTextColor(unselectedTextColor);

        // setBackground replaces the background color set just above with the border drawable, so
        // unselected segments show the border.
        secondChoiceView.setBackground(ContextCompat.getDrawable(context, R.drawable.border));
        secondChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectView(secondChoiceView);
                selectedIndex = 1;
                if (listener != null) {
                    listener.onSelect(selectedIndex, self);
                }
            }
        });

        thirdChoiceView = findViewById(R.id.choice3);
        // thirdText is null when the attribute is absent; like an empty string, that collapses the
        // third choice.
        if (thirdText == null || thirdText.length() == 0) {
            thirdChoiceView.setVisibility(GONE);
            // Zero width, together with GONE, keeps the hidden third segment from taking space in
            // the horizontal row.
            thirdChoiceView.setWidth(0);
            requestLayout();

        } else {
            thirdChoiceView.setText(thirdText);
            thirdChoiceView.setBackgroundColor(unselectedColor);
            thirdChoiceView.setTextColor(unselectedTextColor);
            // This is the only place the third segment gets a click handler, so when it is hidden
            // it can never be chosen by a tap.
            thirdChoiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectView(thirdChoiceView);
                    selectedIndex = 2;
                    if (listener != null) {
                        listener.onSelect(selectedIndex, self);
                    }
                }
            });
        }

        // All three views are added even when the third is hidden, so selectView still recolors
        // it, and index 2 always refers to it.
        choiceViews = new ArrayList<>();
        choiceViews.add(firstChoiceView);
        choiceViews.add(secondChoiceView);
        choiceViews.add(thirdChoiceView);

        setupLayout();
    }

    private void setupLayout() {

        // Replaces whatever layout params the parent gave this view with match-parent in both
        // directions.
        LinearLayout.LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A weight sum of 100 is what the two weights of 50 in equalizeWeights add up to.
        setWeightSum(100);
        setLayoutParams(parms);

        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * The chosen view gets a plain selected color; every other view gets the unselected colors and
     * then the border drawable, compared by reference.
     */
    protected void selectView(TextView view) {
        view.setBackgroundColor(selectedColor);
        view.setTextColor(selectedTextColor);

        for (int i = 0; i < choiceViews.size(); i++) {
            TextView tvButton = choiceViews.get(i);
            if (tvButton != view) {
                tvButton.setBackgroundColor(unselectedColor);
                tvButton.setTextColor(unselectedTextColor);

                // This overrides the unselected background color set two lines up, matching how
                // the second segment is drawn initially.
                tvButton.setBackground(ContextCompat.getDrawable(context, R.drawable.border));
            }
        }
    }

    /**
     * Gives only the first two segments weight 50 each, so together they fill the sum of 100 set
     * in setupLayout; the third keeps its own params.
     */
    public void equalizeWeights() {
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 50);
        firstChoiceView.setLayoutParams(params1);

        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 50);
        secondChoiceView.setLayoutParams(params2);
    }

    public void setSelectedIndex(int selectedIndex) {
        // Any value outside 0..1 becomes 0, for example 2 or -1 both select the first segment, so
        // this method never selects the third.
        if (selectedIndex < 0 || selectedIndex > 1)
            selectedIndex = 0;
        this.selectedIndex = selectedIndex;
        // Unlike a click, this does not call the listener.
        selectView(choiceViews.get(this.selectedIndex));
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only the first two labels can be changed after inflation; the third keeps its attribute
     * text.
     */
    public void setTexts(String text1, String text2) {
        firstChoiceView.setText(text1);
        secondChoiceView.setText(text2);
    }

    /**
     * Only 0 and 1 are handled; any other index does nothing, and nothing here makes a hidden
     * choice visible again.
     */
    public void hideChoice(int index) {
        if (index == 0) {
            firstChoiceView.setVisibility(GONE);
        }
        if (index == 1) {
            secondChoiceView.setVisibility(GONE);
        }
    }
}
