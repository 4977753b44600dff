/*
 * Shows image cells as a scrolling grid of squares that a user can reorder by dragging and can
 * select with check boxes. The inner CellsLayout places the cells row by row, and the cells list
 * sets both their order and each cell's cellIndex. A long press on a cell outside check mode
 * starts a drag: onInterceptTouchEvent moves the held cell with the finger, and when the cell's
 * centre enters another cell the list is reordered and the cells in between slide one slot.
 * ACTION_UP ends the drag through arrangeHoldingCell, which snaps the cell to lastCellRect. Clicks
 * and check changes go to the CellActionObserver.
 */
package com.cylazo.mobireader.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.cylazo.mobireader.pro.R;
import com.cylazo.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 원하는 위치로 끌고 놓기를 지원하는 이미지 그리드 뷰  */
public class ArrangeableGridView extends ScrollView
{
	/** 셀 클릭 등을 위한 콜백 처리시 사용하는 인터페이스 */
	public interface CellActionObserver
	{
		/**
		 * Called only while no cell is being dragged and check mode is off; index is the cell's
		 * current position in the list.
		 */
		public void cellClicked(int index, Object tag);
		/**
		 * Called when the check box itself is tapped, or when a cell is clicked in check mode;
		 * isNewChecked is the state after the toggle.
		 */
		public void cellCheckChanged(int index, boolean isNewChecked);
	};
	
	// Default Variables
	private static final int DEFAULT_CELL_COUNT_PER_ROW = 4;
	/**
	 * The outer margins become CellsLayout's padding on all four sides; the cell margins are the
	 * pixel gaps between columns and rows.
	 */
	private static final int DEFAULT_OUTER_MARGIN_X = 9;
	private static final int DEFAULT_OUTER_MARGIN_Y = 9;
	private static final int DEFAULT_CELL_MARGIN_X = 9;
	private static final int DEFAULT_CELL_MARGIN_Y = 9;
	
	// Grid View Data
	LinkedList<GridCell> cells = new LinkedList<GridCell>();
	/**
	 * The ScrollView's single child; every GridCell is added to it.
	 */
	CellsLayout cellsLayout;
	int cellCountPerRow = DEFAULT_CELL_COUNT_PER_ROW;	
	Point cellMargin = new Point(DEFAULT_CELL_MARGIN_X, DEFAULT_CELL_MARGIN_Y);
	CellActionObserver cellActionObserver;

	// Arrange Mode Data
	boolean arrangeMode = false;
	/**
	 * The cell being dragged, or null when no drag is in progress.
	 */
	GridCell holdingCell = null;
	/**
	 * Last touch point in ScrollView coordinates, not content coordinates; each move applies the
	 * difference from it.
	 */
	Point prevPoint = new Point(0, 0);
	/**
	 * Slot the held cell snaps into on release, updated whenever the drag reorders the list.
	 */
	Rect lastCellRect = new Rect(0, 0, 0, 0);


	public ArrangeableGridView(Context context) 
	{
		super(context);
		initializeLayout(context);
	}

	public ArrangeableGridView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initializeLayout(context);
	}	
	
	public ArrangeableGridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initializeLayout(context);
	}
	
	/**
	 * Returns the spec size unless the mode is UNSPECIFIED; then it returns 100, which
	 * CellsLayout.onMeasure treats as a marker to replace with a size it works out.
	 */
	int measure(int measureSpec)
	{
		int measured = 100;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (MeasureSpec.UNSPECIFIED == specMode) { measured = 100; }
		else { measured = specSize; }
		return measured;
	}
	
	/**
	 * measure(0, 0) passes specs of UNSPECIFIED mode with size 0, so both measured values come
	 * back as 100 and CellsLayout falls back to the parent width and the content height.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Request cells layout's onMeasure() call
		cellsLayout.measure(0, 0);		
	}

	public void setCellActionObserver(CellActionObserver cellActionObserver)
	{
		this.cellActionObserver = cellActionObserver;
	}

	/**
	 * ScrollView holds one direct child, so every cell goes inside this single CellsLayout.
	 */
	protected void initializeLayout(Context context)
	{
		cellsLayout = new CellsLayout(getContext());
		addView(cellsLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Appends a cell at the end; its cellIndex is the list size before the add, for example 3 when
	 * three cells already exist.
	 */
	public void addCell(Bitmap mainImage, Object tag)
	{
		GridCell cell = new GridCell(getContext());
		cell.setMainImage(mainImage);
		cell.setTag(tag);
		cell.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) 
			{ 
				// Cells showing a check box cannot be dragged.
				if( !((GridCell)v).isCheckMode() )
				{
					holdingCell = (GridCell)v;
					// Brings the held cell to the front so it draws above the cells it passes
					// over.
					holdingCell.bringToFront();
					holdingCell.setMoving(true);
					// Stores the cell centre in ScrollView coordinates; scrollY is subtracted
					// because cell tops are in content coordinates while intercepted touch points
					// are not.
					prevPoint.set(holdingCell.getLeft() + holdingCell.getWidth()/2, holdingCell.getTop() - getScrollY() + holdingCell.getHeight()/2);
					lastCellRect.set(getCellRect(holdingCell.cellIndex));
					arrangeMode = true;				
				}
				
				return false; 
			}
		});
		
		cell.cellIndex = cells.size();
		cells.addLast(cell);
		cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		cellsLayout.addView(cell);
		
		cell.bringToFront();
	}
	
	/**
	 * position indexes the cells list, so a value outside 0..size-1 throws from LinkedList.get.
	 */
	public void modifyCellSubImage(int position, Drawable drawable)
	{
		GridCell cell = cells.get(position);
		cell.setAccImage(drawable);
	}
	
	/**
	 * setMainImage recycles the cell's previous bitmap, so the caller must not draw that bitmap
	 * again.
	 */
	public void modifyCell(int position, Bitmap mainImage, Object tag)
	{
		GridCell cell = cells.get(position);
		cell.setMainImage(mainImage);
		cell.setTag(tag);		
	}
	
	/**
	 * Content height is the padding counted twice, the gaps between rows and the rows themselves;
	 * for 10 cells at 4 per row, cell size 100, margin 9 and padding 9, that is 18 + 18 + 300 =
	 * 336. Any drag is finished first, and the height is at least the view height.
	 */
	public void relayout()
	{
		int bottomPos = cellsLayout.getPaddingTop() * 2 + cellMargin.y * (getCellRow() - 1) + getCellRow()*getCellSize().y;

		arrangeHoldingCell();
		cellsLayout.layout(cellsLayout.getLeft(), cellsLayout.getTop(), cellsLayout.getLeft() + getWidth(), Math.max(getHeight(), bottomPos));
		cellsLayout.forceLayout();
	}
	
	/**
	 * Check된 Cell을 모두 삭제
	 *
	 * @return 삭제된 셀 갯수
	 */
	public int deleteSelectedCells()
	{
		int deleteCount = 0;
		// Walks backwards so that removing index i does not shift the cells not yet visited.
		for(int i = cells.size()-1; i >=0; i--)
		{
			if(cells.get(i).isChecked())
			{
				deleteCount++;
				deleteCell(i);
			}
		}

		updateCellIndex();
		relayout();

		return deleteCount;
	}

	/**
	 * Removes the cell from the layout and the list, renumbers the rest and recycles its bitmap;
	 * it does not relayout, so callers other than deleteSelectedCells must call relayout
	 * themselves.
	 */
	protected void deleteCell(GridCell cell)
	{
		cellsLayout.removeView(cell);
		cells.remove(cell);
		updateCellIndex();

		if(cell.mainImage != null && !cell.mainImage.isRecycled()) {
			cell.mainImage.recycle();
			cell.mainImage = null;
		}
	}

	public void deleteCell(int idx)
	{
		GridCell cell = cells.get(idx);
		deleteCell(cell);
	}

	/**
	 * Deletes from the last index down to 0.
	 */
	public void deleteAllCell()
	{
		for(int i = cells.size(); i>0; i--)
			deleteCell(i-1);
	}
	
	protected void updateCellIndex()
	{
		for(int i = 0; i < cells.size(); i++)
			cells.get(i).cellIndex = i;
	}

	/**
	 * Tags are returned in display order, so they reflect any reordering done by dragging.
	 */
	public List<Object> getAllTags()
	{
		List<Object> result = new ArrayList<Object>();

		Iterator<GridCell> cellItr = cells.iterator();

		while( cellItr.hasNext() )
		{
			GridCell cell = cellItr.next();
			result.add(cell.getTag());
		}

		return result;
	}

	/**
	 * SELECT된 셀의 TAG를 얻음.
	 *
	 * @return 셀의 TAG
	 */
	public List<Object> getSelectedTag()
	{
		List<Object> result = new ArrayList<Object>();

		Iterator<GridCell> cellItr = cells.iterator();

		while( cellItr.hasNext() )
		{
			GridCell cell = cellItr.next();
			if( cell.isChecked() )
				result.add(cell.getTag());
		}

		return result;
	}

	/**
	 * 셀의 SELECT 모드를 셋팅
	 *
	 * @param set true : SELECT 모드 진입
	 */
	public void setCheckMode(boolean set)
	{
		Iterator<GridCell> cellItr = cells.iterator();

		while( cellItr.hasNext() )
		{
			GridCell cell = cellItr.next();
			cell.setDisplayCheckBox(set);
			cell.setChecked(false);
		}
	}

	/**
	 * SELECT 모드 여부를 반전 함.
	 */
	public void toggleCheckMode()
	{
		Iterator<GridCell> cellItr = cells.iterator();

		while( cellItr.hasNext() )
		{
			GridCell cell = cellItr.next();
			cell.setDisplayCheckBox(!cell.isCheckMode());
			cell.setChecked(false);
		}
	}

	/**
	 * 모든 셀을 SELECT OR UNSELECT 함.
	 *
	 * @param checkAll true: all
	 */
	public void setCheckAllOrNone(boolean checkAll)
	{
		Iterator<GridCell> cellItr = cells.iterator();

		while( cellItr.hasNext() )
		{
			GridCell cell = cellItr.next();
			cell.setChecked(checkAll);
		}
	}

	public int getCheckedCellCount()
	{
		int checkedCount = 0;

		Iterator<GridCell> cellItr = cells.iterator();

		while( cellItr.hasNext() )
		{
			GridCell cell = cellItr.next();
			if( cell.isChecked() )
				checkedCount++;
		}

		return checkedCount;
	}

	/**
	 * 셀간 마진 설정
	 *
	 * @param xMargin x 축 마진값.
	 * @param yMargin y 축 마진값.
	 */
	public void setCellMargin(int xMargin, int yMargin)
	{
		cellMargin.x = xMargin;
		cellMargin.y = yMargin;
	}

	/**
	 * 한행의 셀 갯수를 설정.
	 *
	 * @param cellCountPerRow 행당 셀 갯수.
	 */
	public void setCellCountPerRow(int cellCountPerRow)
	{
		this.cellCountPerRow = cellCountPerRow;
	}

	public int getCellCount()
	{
		return cells.size();
	}
	
	/**
	 * index의 셀 영역의 Rect를 반환
	 *
	 * @param index 셀 index.
	 * @return 셀의 영역
	 */
	public Rect getCellRect(int index)
	{
		Rect cellRect = new Rect();

		Point cellPosition = new Point(cellsLayout.getPaddingLeft(), cellsLayout.getPaddingTop());
		Point cellIdxPos = getPositionFromIndex(index);
		Point cellSize = getCellSize();

		cellPosition.x += cellIdxPos.x * (cellSize.x + cellMargin.x);
		cellPosition.y += cellIdxPos.y * (cellSize.y + cellMargin.y);

		cellRect.set(cellPosition.x, cellPosition.y, cellPosition.x + cellSize.x, cellPosition.y + cellSize.y);
		
		return cellRect;
	}

	/**
	 * 셀 하나의 크기를 반환
	 *
	 * @return 셀 크기
	 */
	public Point getCellSize()
	{
		return getCellSize(new Rect(getLeft(), getTop(), getRight(), getBottom()));
	}

	/**
	 * 셀 하나의 크기를 반환
	 *
	 * @param viewFrame 그리드 전체 영역
	 * @return 셀 크기
	 */
	public Point getCellSize(Rect viewFrame)
	{
		int cellSize =(viewFrame.width() - cellMargin.x * (cellCountPerRow - 1) - (cellsLayout.getPaddingLeft() + cellsLayout.getPaddingRight()) ) / cellCountPerRow;
		return new Point(cellSize, cellSize);
	}

	/**
	 * 목록의 모든 행 갯수를 반환
	 *
	 * @return 목록의 행 갯수
	 */
	public int getCellRow()
	{
		int rowCount = (int)Math.ceil(cells.size() / (float)cellCountPerRow);
		if( rowCount == 0 ) rowCount+=1;

		return rowCount;
	}

	/**
	 * 목록의 셀 갯수가 0인지 검사
	 *
	 * @return Empty 여부 (true=Empty)
	 */
	public boolean isEmpty()
	{
		return cells.size() == 0;
	}

	/**
	 * index 의 위치 반환
	 *
	 * @param idx 찾기를 원하는 index 값 .
	 * @return idx의 위치
	 */
	protected Point getPositionFromIndex(int idx)
	{
		Point pt = new Point(0, 0);
		pt.x = idx % cellCountPerRow;
		pt.y = (int)Math.floor(idx/cellCountPerRow);
		return pt;
	}

	/**
	 * 위치에 해당하는 index 반환
	 *
	 * @param position 찾기를 원하는 위치.
	 * @return position의 index
	 */
	protected int getIndexFromPosition(Point position)
	{
		int idx = 0;
		idx += position.y * cellCountPerRow;
		idx += position.x;
		return idx;
	}

	/**
	 * Consumes every touch while dragging, so the finger moves the cell and not the scroll
	 * position.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		
		if (arrangeMode) {
			return true;
		}
		else
		{
			return super.onTouchEvent(evt);
		}
	}
	
	/**
	 * While dragging, MOVE events drive the cell and return false, so they are not intercepted; UP
	 * returns true to intercept, which ends the drag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt) {
		
		if (arrangeMode) 
		{
			if (MotionEvent.ACTION_MOVE == evt.getAction())
			{
				if(holdingCell != null)
				{
					// Moves the cell by the finger's change since the previous event, not to the
					// absolute touch point.
					Point newPosition = new Point(holdingCell.getLeft() + ((int)evt.getX() - prevPoint.x), holdingCell.getTop() + ((int)evt.getY() - prevPoint.y));
					int newIdx = holdingCell.cellIndex;
					holdingCell.layout(newPosition.x, newPosition.y, newPosition.x + holdingCell.getWidth(), newPosition.y + holdingCell.getHeight());

					Point centerOfNewPos = new Point(newPosition);
					centerOfNewPos.offset(holdingCell.getWidth()/2, holdingCell.getHeight()/2);

					// Looks for a new slot only once the cell's centre leaves its current slot.
					if( !lastCellRect.contains(centerOfNewPos.x, centerOfNewPos.y) )
					{
						// Takes the first other cell whose current bounds contain the centre; over
						// empty space no cell matches and the index stays the same.
						for(int i = 0; i < cells.size(); i++)
						{							
							GridCell cell = cells.get(i);
							if(holdingCell != cell)
							{
								Rect cellRect = new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
								if(cellRect.contains(centerOfNewPos.x, centerOfNewPos.y))
								{
									newIdx = cell.cellIndex;
									break;
								}
							}
						}

						if( newIdx != holdingCell.cellIndex )
						{
							int animBeginIdx, animEndIdx, slidingAmount;

							// Moving from 2 to 5: the cells at list positions 2..4 after the
							// reorder (formerly 3..5) get indices 2..4 and slide back one slot.
							// Moving from 5 to 2: positions 3..5 (formerly 2..4) slide forward one
							// slot.
							if(newIdx > holdingCell.cellIndex)
							{
								animBeginIdx = holdingCell.cellIndex;
								animEndIdx = newIdx - 1;
								slidingAmount = -1;
							}
							else
							{
								animBeginIdx = newIdx + 1;
								animEndIdx = holdingCell.cellIndex;
								slidingAmount = 1;
							}

							// Removes by the old cellIndex, so this must run before cellIndex is
							// reassigned.
							cells.remove(holdingCell.cellIndex);
							cells.add(newIdx, holdingCell);
							holdingCell.cellIndex = newIdx;

							for(int i = animBeginIdx; i <= animEndIdx; i++)
							{
								GridCell cell = cells.get(i);
								if(holdingCell != cell)
								{
									cell.cellIndex += slidingAmount;
									Rect newCellLocation = getCellRect(cell.cellIndex);
									cell.layout(newCellLocation.left, newCellLocation.top, newCellLocation.right, newCellLocation.bottom);
								}
							}

							// The new slot becomes the snap target, and the next contains test is
							// made against it.
							Rect newCellLocation = getCellRect(newIdx);
							lastCellRect.set(newCellLocation);						
						}
					}

					{
						// Auto-scrolls while the finger moves down and the target slot lies below
						// the visible bottom, or moves up and the slot lies above the top, at
						// twice the finger's speed.
						int yDiff = (int)(evt.getY() - prevPoint.y);

						if( ( yDiff > 0 && lastCellRect.bottom > getScrollY() + getHeight() ) || ( yDiff < 0 && lastCellRect.top < getScrollY() ) )
						{
							scrollBy(0, yDiff * 2 );
						}
					}

					// Updated after every move, so the next delta is measured from this event.
					prevPoint.set((int)evt.getX(), (int)evt.getY());
				}
			} 
			else if (MotionEvent.ACTION_UP == evt.getAction()) 
			{
				arrangeHoldingCell();
				return true;
			}
		}
		else
		{
			return super.onInterceptTouchEvent(evt);
		}
		
		return false;
	}
	
	/**
	 * Ends any drag and snaps the held cell into lastCellRect. Safe to call when nothing is held,
	 * as relayout does.
	 */
	public void arrangeHoldingCell()
	{
		arrangeMode = false;
		if(holdingCell != null)
		{
			holdingCell.layout(lastCellRect.left, lastCellRect.top, lastCellRect.right, lastCellRect.bottom);
			holdingCell.setMoving(false);
			holdingCell = null;
		}
	}

	/**
	 * Lays out the cells in rows, cellCountPerRow to a row, with its padding as the outer margin.
	 */
	protected class CellsLayout extends FrameLayout 
	{
		
		public CellsLayout(Context context) {
			super(context);
			initializeLayout();
		}

		public CellsLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initializeLayout();
		}

		public CellsLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			initializeLayout();
		}

		protected void initializeLayout()
		{
			setPadding(DEFAULT_OUTER_MARGIN_X, DEFAULT_OUTER_MARGIN_Y, DEFAULT_OUTER_MARGIN_X, DEFAULT_OUTER_MARGIN_Y);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			// The value 100 marks an UNSPECIFIED spec; width then falls back to the parent's
			// measured width, and height to the larger of the parent's height and the content
			// bottom.
			int iMeasuredWidth = ArrangeableGridView.this.measure(widthMeasureSpec);
			int iMeasuredHeight = ArrangeableGridView.this.measure(heightMeasureSpec);

			if(iMeasuredWidth==100) iMeasuredWidth=((View)getParent()).getMeasuredWidth();
			if(iMeasuredHeight==100) 
			{
				int bottomPos = cellsLayout.getPaddingTop() * 2 + cellMargin.y * (getCellRow() - 1) + getCellRow()*getCellSize().y;
				iMeasuredHeight=Math.max(((View)getParent()).getMeasuredHeight(), bottomPos);
			}
			Logger.d("In Layout Mea. width : "+iMeasuredWidth+", Mea. height : "+iMeasuredHeight);			
			setMeasuredDimension(iMeasuredWidth, iMeasuredHeight);
			// GridCell.onMeasure ignores the specs it gets and sizes itself from getCellSize, so
			// this call only triggers that.
			measureChildren(iMeasuredWidth, iMeasuredHeight);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
			// Cell size comes from this layout's own bounds; a new row starts each time colForRow
			// reaches cellCountPerRow, moving down one cell height plus one margin.
			Point cellSize = getCellSize(new Rect(l, t, r, b));

			Point cellPosition = new Point(getPaddingLeft(), getPaddingTop());
			int colForRow = 0;
			for(int i = 0; i < cells.size(); i++)
			{
				if( cellCountPerRow == colForRow )
				{
					cellPosition.y += cellSize.y + cellMargin.y;
					cellPosition.x = getPaddingLeft();
					colForRow = 0;
				}
				
				(cells.get(i)).layout(cellPosition.x, cellPosition.y, cellPosition.x + cellSize.x, cellPosition.y + cellSize.y);
				cellPosition.x += cellSize.x + cellMargin.x;
				colForRow++;
			}
		}
	}

	/**
	 * A square cell inflated from a layout, with a main bitmap, an accessory image, a check box
	 * and a moving panel; its click is routed to the observer.
	 */
	protected class GridCell extends FrameLayout implements View.OnClickListener
	{
		public static final int INVALID_CELL_INDEX = -1;
		/**
		 * INVALID_CELL_INDEX until addCell assigns the position; kept in step with the list by
		 * updateCellIndex and by drag reordering.
		 */
		public int cellIndex;
		protected Bitmap mainImage;
		protected ImageView mainImgView;
		protected ImageView accImgView;
		protected CheckBox chkBox;

		public GridCell(Context context, AttributeSet attrs, int defStyle) 
		{
			super(context, attrs, defStyle);
			cellIndex = INVALID_CELL_INDEX;
			initializeSubViews();
		}

		public GridCell(Context context, AttributeSet attrs) 
		{
			super(context, attrs);
			cellIndex = INVALID_CELL_INDEX;
			initializeSubViews();
		}

		public GridCell(Context context, Bitmap mainImage) 
		{
			super(context);
			cellIndex = INVALID_CELL_INDEX;
			this.mainImage = mainImage;
			initializeSubViews();
		}

		public GridCell(Context context) 
		{
			super(context);
			cellIndex = INVALID_CELL_INDEX;
			initializeSubViews();
		}

		void initializeSubViews()
		{
			setBackgroundColor(Color.WHITE);
			
			// The cast requires the Context to be an Activity; the layout is inflated straight
			// into this cell.
			FrameLayout cellLayout = (FrameLayout)((Activity)getContext()).getLayoutInflater().inflate(R.layout.imagetopdf_cell, this);
			setOnClickListener(this);
			
			mainImgView = (ImageView)cellLayout.findViewById(R.id.GridCellMainImgView);
			mainImgView.setImageBitmap(mainImage);

			accImgView = (ImageView)cellLayout.findViewById(R.id.GridCellAccImgView);

			chkBox = (CheckBox)cellLayout.findViewById(R.id.GridCellCheckBox);
			// The check box starts hidden, which is also how isCheckMode reports that check mode
			// is off.
			chkBox.setVisibility(View.INVISIBLE);
			chkBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reports the box's state after the tap, using the cell's current position.
					cellActionObserver.cellCheckChanged(cellIndex, ((CheckBox)v).isChecked());
					
				}
			});

		}


		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Forces an exact square of the current cell size, whatever the parent asks for.
			Point cellSize = getCellSize();

			int childWSpec = MeasureSpec.makeMeasureSpec(cellSize.x, MeasureSpec.EXACTLY);
			int childHSpec = MeasureSpec.makeMeasureSpec(cellSize.y, MeasureSpec.EXACTLY);
			super.onMeasure(childWSpec, childHSpec);
		}
		
		public void setMainImage(Bitmap mainImage)
		{
			// Recycles the old bitmap before replacing it; the same recycling happens in
			// deleteCell.
			if( this.mainImage != null ) this.mainImage.recycle();
			this.mainImage = mainImage;
			
			if(mainImgView != null) {
				mainImgView.setImageBitmap(mainImage);
			}
		}
		
		public void setAccImage(Drawable drawable)
		{
			accImgView.setImageDrawable(drawable);
		}
		
		public void setDisplayCheckBox(boolean show)
		{
			chkBox.setVisibility(show ? VISIBLE : INVISIBLE);
		}

		public void setChecked(boolean isChecked)
		{
			chkBox.setChecked(isChecked);
		}

		/**
		 * Shows the moving panel while the cell is held and hides it on release.
		 */
		public void setMoving(boolean isMoving)
		{
			if(isMoving)
				findViewById(R.id.GridCellMovingPanel).setVisibility(VISIBLE);
			else
				findViewById(R.id.GridCellMovingPanel).setVisibility(INVISIBLE);

		}

		public boolean isChecked() { return chkBox.isChecked(); }
		/**
		 * Check mode has no flag of its own; it is read from the check box visibility.
		 */
		public boolean isCheckMode() { return chkBox.getVisibility() == VISIBLE; }

		@Override
		public void onClick(View v) {
			if(cellActionObserver != null)
			{
				if( !arrangeMode && !isCheckMode() )
					cellActionObserver.cellClicked(cellIndex, getTag());
				else if ( isCheckMode() )
				{
					chkBox.setChecked(!isChecked());
					cellActionObserver.cellCheckChanged(cellIndex, isChecked());
				}
			}
		}
	}
}
