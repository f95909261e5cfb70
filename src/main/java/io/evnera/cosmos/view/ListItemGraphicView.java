package io.evnera.cosmos.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import io.evnera.cosmos.CharacterAssets;
import io.evnera.cosmos.R;
import io.evnera.cosmos.list.TreeNode;
import io.evnera.cosmos.util.IdUtil;
import io.evnera.customview.util.BitmapUtils;
import io.evnera.customview.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the tree connector lines and the node icon for one list row. Columns are 1-based and
 * level is the item's own column.
 */
public class ListItemGraphicView extends View {
	private static final int columnWidth = DensityUtils.dpToPx(37.25f);
	private static final int columnOffset = DensityUtils.dpToPx(38.25f);
	
	private static final int tagInset = DensityUtils.dpToPx(7);
	
	private final Paint linePaint = new Paint();
	private boolean underLastRoot;
	private int siblingIndex;
	private int level;
	private boolean isLast;
	private boolean expanded = false;
	private List<Integer> activeColumns = new ArrayList<Integer>();
	
	private TreeNode item;
	
	private Context context;
	
	private Bitmap icon;

    public ListItemGraphicView(Context context) {
        super(context);

        initPaint(context);
    }

    public ListItemGraphicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initPaint(context);
    }

    public ListItemGraphicView(Context context,AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        
        initPaint(context);
    }

    public ListItemGraphicView(Context context,AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context,attrs,defStyleAttr,defStyleRes);
        
        initPaint(context);
    }
	
	//	Util
	
	private int midY() {
		// The row centre sits at 36dp, which matches a 72dp row.
		return DensityUtils.dpToPx(72) / 2;
	}
	
	private int columnX(int column) {
		// Column 1 is at 38.25dp and each further column is 37.25dp more. Column 3 is at 38.25 + 2
		// × 37.25 = 112.75dp, with each part rounded to px separately.
		return columnOffset + columnWidth * (column - 1);
	}
	
	private int itemX() {
		return columnX(level);
	}
	
	private int iconLeft() {
		return itemX() - icon.getWidth() / 2;
	}
	
	private int iconTop() {
		return midY() - icon.getHeight() / 2;
	}
	
	//	Init
	
	private void initPaint(Context context) {
		this.context = context;
		linePaint.setColor(Color.parseColor("#00dc87"));
		linePaint.setStrokeWidth(DensityUtils.dpToPx(2));
	}
	
	/**
	 * draw needs icon, and only bind sets it, so bind must run before the first draw.
	 */
	public void bind(TreeNode item, int siblingIndex, int level, boolean isLast, boolean isExpanded, boolean underLastRoot, List<Integer> activeColumns) {
        this.item = item;
		this.siblingIndex = siblingIndex;
		this.level = level;
        this.isLast = isLast;
		this.expanded = isExpanded;
        this.underLastRoot = underLastRoot;
		this.activeColumns = activeColumns;
		
		// Expanded nodes show the ap image at 49dp. Selectable nodes show their character at 39dp
		// with the me tag overlaid. All others show the character at 28.5dp.
		if (item.expanded) {
			icon = BitmapUtils.scaleToWidth(BitmapFactory.decodeResource(context.getResources(), R.drawable.ap), DensityUtils.dpToPx(49));
		}
        else if (item.selectable) {
			Bitmap selected = CharacterAssets.loadCharBitmap(context, IdUtil.hashId(item.data.name));
			selected = BitmapUtils.scaleToWidth(selected, DensityUtils.dpToPx(39));
			Bitmap me = BitmapUtils.scaleToWidth(BitmapFactory.decodeResource(context.getResources(), R.drawable.me_tag), DensityUtils.dpToPx(26));
			final double diagonalToSide = Math.sqrt(2);
			final double splitPoint = 0.5;
            // offset = √2/2 × radius, the 45° point on the icon's circle. For a 100px icon: offset
            // 35, so the tag is centred at (85, 85), on the lower-right edge.
            int offset = (int)(diagonalToSide * splitPoint * selected.getWidth() / 2);
            int x = selected.getWidth() / 2 + offset - me.getWidth() / 2;
            int y = offset + selected.getHeight() / 2 - me.getHeight() / 2;
			icon = BitmapUtils.overlay(selected, me, x, y);
		}
		else {
			icon = CharacterAssets.loadCharBitmap(context, IdUtil.hashId(item.data.name));
			icon = BitmapUtils.scaleToWidth(icon, DensityUtils.dpToPx(28.5f));
		}
		
		// The width reaches the item's column plus 72.5dp. Level 1 gives 72.5dp.
		int width = columnWidth * (level - 1) + DensityUtils.dpToPx(72.5f);
        setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		
		postInvalidate();
	}
	
	//	Draw
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Column 1 trunk: a top-level first-column row draws from its centre down, and the last
		// child in column 1 draws from the top to its centre. Other rows not under the last root
		// item draw full height.
		if (siblingIndex == 0 && level == 1) {
			canvas.drawLine(columnX(1), midY(), columnX(1), getHeight(), linePaint);
		}
		else if (isLast && level == 1) {
			canvas.drawLine(columnX(1), 0, columnX(1), midY(), linePaint);
		}
		else if (!underLastRoot) {
			canvas.drawLine(columnX(1), 0, columnX(1), getHeight(), linePaint);
		}
		
		// Ancestor lines passing through this row. Column 1 shifts right by tagInset, and the
		// parent's column stops at mid on the last child row.
		for (int column : activeColumns) {
			int x = columnX(column) + (column == 1 ? tagInset : 0);
			float h = isLast && level - 1 == column ? midY() : getHeight();
			canvas.drawLine(x, 0, x, h, linePaint);
		}
		
		// An expanded node continues its line from its centre down toward its children.
		if (expanded) {
			canvas.drawLine(itemX() + (level == 1 ? tagInset: 0), midY(), itemX() + (level == 1 ? tagInset: 0), getHeight(), linePaint);
		}
		
		// Elbow from the parent column: a vertical down to mid (last child) or to full height,
		// then a 30.25dp horizontal to this item.
		if (level != 1) {
			int previous = columnX(level - 1) + (level == 2 ? tagInset: 0);
			float h = isLast ? midY() : getHeight();
			canvas.drawLine(previous, 0, previous, h, linePaint);
			canvas.drawLine(previous - DensityUtils.dpToPx(1), midY(), DensityUtils.dpToPx(30.25f) + previous, midY(), linePaint);
		}
		
		// The icon is centred on the item's column and the row's midline.
		canvas.drawBitmap(icon, iconLeft(), iconTop(), null);
	}
	
	//	Public Api
	
	public void setExpand(boolean expand) {
		this.expanded = expand;
		postInvalidate();
	}
}
