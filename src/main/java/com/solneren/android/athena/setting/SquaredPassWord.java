/*
 * Nine-point pattern lock view. Touches collect the points the finger passes over, onDraw draws
 * those points and the lines joining them, and releasing the finger turns the path into a digit
 * string for SquarePswActivity.CheckupPsw. selectedPoints and the drawing flag are the state
 * shared between touch handling and drawing. Geometry is recomputed from the current size on every
 * call, so the grid follows any resize.
 */
package com.solneren.android.athena.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solneren.android.athena.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码：画完后把经过的点（'1'..'9'，按行从左到右）交给 SquarePswActivity.CheckupPsw 校验
 */
public class SquaredPassWord extends View {

	/**
	 * Static, so locking applies to every instance of this view at once.
	 */
	public static boolean enable = true;						//为false时不响应触摸（输错3次后锁定30秒）
	private Drawable pointSelect, pointUnselect, lineDrawable;
	private List<Integer> selectedPoints = new ArrayList<Integer>();	//已经过的点，按经过顺序
	private float moveX, moveY;								//手指当前位置
	private boolean drawing = false;

	public SquaredPassWord(Context context, AttributeSet attrs) {
		super(context, attrs);
		pointSelect = getResources().getDrawable(R.drawable.imgpsw_select);
		pointUnselect = getResources().getDrawable(R.drawable.imgpsw_unselect);
		lineDrawable = getResources().getDrawable(R.drawable.imgpsw_line);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 取宽高中较小的一边做成正方形
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// With width exactly 600 and height at most 800, size is 600. An unspecified side copies
		// the other before the minimum is taken.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = width;
		} else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = height;
		}
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	// 每个格子的边长
	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	// 点的半径，也是触摸命中的范围
	private float pointRadius() {
		// At 0.3 of a cell the circles never overlap, so a touch can hit at most one point. In a
		// 600 px view a cell is 200 and the radius is 60.
		return cellSize() * 0.3f;
	}

	private float centerX(int index) {
		// Index runs row by row, so index 5 is column 2, row 1, and its center is (500, 300) in a
		// 600 px view.
		return cellSize() * (index % 3 + 0.5f);
	}

	private float centerY(int index) {
		return cellSize() * (index / 3 + 0.5f);
	}

	// 返回触摸位置所在的点（0..8），不在任何点上返回-1
	private int hitPoint(float x, float y) {
		float r = pointRadius();
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= r * r) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enable) {
			return false;
		}
		moveX = event.getX();
		moveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selectedPoints.clear();
			drawing = true;
			addPoint(hitPoint(moveX, moveY));
			break;
		case MotionEvent.ACTION_MOVE:
			// 快速滑动时中间经过的位置也要检查
			for (int h = 0; h < event.getHistorySize(); h++) {
				// addPoint drops -1 and points already passed, so each point appears once, in the
				// order it was first reached.
				addPoint(hitPoint(event.getHistoricalX(h), event.getHistoricalY(h)));
			}
			addPoint(hitPoint(moveX, moveY));
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			// The password is read before the list is cleared, and an empty path (no point hit) is
			// never checked.
			String password = getPassword();
			selectedPoints.clear();
			invalidate();
			if (password.length() > 0) {
				SquarePswActivity.CheckupPsw(password);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			selectedPoints.clear();
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	private void addPoint(int index) {
		if (index >= 0 && !selectedPoints.contains(index)) {
			selectedPoints.add(index);
		}
	}

	// 每个点一个字符，'1'..'9'
	private String getPassword() {
		StringBuilder sb = new StringBuilder();
		for (int index : selectedPoints) {
			// Index 0 maps to '1' and 8 maps to '9', so the top row followed by the right middle
			// point gives "1236".
			sb.append((char) ('1' + index));
		}
		return sb.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int r = (int) pointRadius();
		// With r = 60 this is 10, so lines are 20 px thick. The minimum of 1 keeps lines visible
		// on tiny views.
		int half = Math.max(r / 6, 1);							//连线宽度的一半
		// 连线：已经过的点依次相连，最后一个点连到手指位置
		for (int i = 0; i < selectedPoints.size(); i++) {
			int from = selectedPoints.get(i);
			float toX, toY;
			if (i + 1 < selectedPoints.size()) {
				toX = centerX(selectedPoints.get(i + 1));
				toY = centerY(selectedPoints.get(i + 1));
			} else if (drawing) {
				toX = moveX;
				toY = moveY;
			} else {
				break;
			}
			float dx = toX - centerX(from);
			float dy = toY - centerY(from);
			canvas.save();
			canvas.translate(centerX(from), centerY(from));
			// The canvas is moved to the start point and turned toward the target, so each line is
			// a horizontal bar from x = 0 to the distance between the two points.
			canvas.rotate((float) Math.toDegrees(Math.atan2(dy, dx)));
			lineDrawable.setBounds(0, -half, (int) Math.sqrt(dx * dx + dy * dy), half);
			lineDrawable.draw(canvas);
			canvas.restore();
		}
		// 九个点
		for (int i = 0; i < 9; i++) {
			Drawable point = selectedPoints.contains(i) ? pointSelect : pointUnselect;
			int x = (int) centerX(i);
			int y = (int) centerY(i);
			point.setBounds(x - r, y - r, x + r, y + r);
			point.draw(canvas);
		}
	}
}
