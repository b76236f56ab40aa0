package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.component.listener.ScrollListener;

/**
 * Shows one item at a time using three child pages at left margins 0, W and 2W inside moveLayout.
 * A moveLayout left margin of -W keeps the middle page in view, and dragging shifts that margin.
 */
public class ScrollLayout extends RelativeLayout {
	// 전체 개수를 받아 스크롤 레이아웃을 만드는 생성자
	public ScrollLayout(Context context, int listLen) {
		super(context);
		totalListLen = listLen; // 총 개수
		initScroll();
	}

	// ///////////////////////////////////////////////////////////////////////
	// // 1.변수분야 //
	// ///////////////////////////////////////////////////////////////////////
	private ScrollListener listener;						// 콜백 리스너 
	private RelativeLayout moveLayout;						// 이동 레이아웃 
	private RelativeLayout.LayoutParams moveLayParms;		// 상대적 위치
	
	private int VELOCITY = 20;								// 이동 속도 (이동량 = 폭 / VELOCITY)
	private int nowFocusIdx;                                // 현재 중앙 아이템의 리스트 인덱스 값
	private int totalListLen;                               // 전체 아이템 개수
	private int CHILDLAYOUT_WIDTH = 480;						// Child레이아웃 Width(아이템레이아웃 width크기) 사이즈
	private int CHILDLAYOUT_HEIGHT = 800;						// Child레이아웃 Height(아이템레이아웃 height크기) 사이즈 

	private int PADDING_LEFT = 0;							// Child레이아웃 왼쪽패딩 값
	private int PADDING_RIGHT = 0;							// Child레이아웃 오른쪽패딩 값
	private int PADDING_TOP = 0;							// Child레이아웃 위쪽패딩 값
	private int PADDING_BOTTOM = 0;							// Child레이아웃 밑쪽패딩 값
	
	private boolean NotScroll = false;						// 1개 일시 뷰페이저 막기 위한 값
	private boolean isLoop = false;						// 루프 유무
	private OnScroll onscroll = new OnScroll();				
	private OnFling moveRun = new OnFling();
	private int flickdownX;									// 플릭 시작 X좌표
	private int flickUpX;
	private int flickTime;
	private int countX;
	private boolean nowFlicking = false;					// 스크롤 반응을 막아야 할 때 사용하는 플래그
	private final int SCROLLTIMEOUT = 250;   		// 드래그를 OnScroll에서 받아 처리할 타임아웃 값

	private int downX;							// 터치를 눌렀을때의 X축 값
	private int moveGab = 0;						// 슬라이드 이동량
	
	// ///////////////////////////////////////////////////////////////////////
	// // 2.리스너 설정 //
	// ///////////////////////////////////////////////////////////////////////

	// Listener 설정
	public void setListener(ScrollListener listener) {
		this.listener = listener;
	}

	// ///////////////////////////////////////////////////////////////////////
	// // 3.public 분야 //
	// ///////////////////////////////////////////////////////////////////////
	// 초기 뷰페이저  만들기 
	public void loadList(int startPos) {
		nowFocusIdx = startPos; // 현재 포커스
		// Recomputed here, so call setLayoutSize and setVelocity before loadList. VELOCITY must
		// not be zero. With width 480 and VELOCITY 20, each step moves 24 px.
		moveGab = CHILDLAYOUT_WIDTH / VELOCITY; // 터치 이동량 = 폭 / VELOCITY
		if (moveLayout != null) {
			if (moveLayout.getChildCount() != 0) {
				moveLayout.removeAllViews(); // 기존에 있던 Layout을 Remove
			}
		}
		if (totalListLen <= 1) {
			moveLayParms.setMargins(0, 0, 0, 0);
			if (moveLayout != null)
				moveLayout.addView(addScrollChild(0)); // 0번의 Main을 출력
			getView(startPos, 0); // 0번의RelativeLayout에 리소스 전달
		} else {
			moveLayParms.setMargins(-CHILDLAYOUT_WIDTH, 0, 0, 0); // 중앙의 위치는 -width로 설정
			for (int childLayoutIdx = 0; childLayoutIdx < 3; childLayoutIdx++) { // 3개의 뷰페이저를 스택
				if (moveLayout != null)
					moveLayout.addView(addScrollChild(childLayoutIdx));

				// Adding totalListLen - 1 instead of subtracting 1 keeps the index non-negative.
				// With startPos 0 and 5 items, the children get items 4, 0 and 1.
				getView((startPos
						+ childLayoutIdx // 차일드 인덱스
						+ (totalListLen - 1)) // 길이에 -1을 해줌
						% totalListLen, // 현재 총길이
						childLayoutIdx); // 차일드 인덱스
			}
		}
	}

	// ScrollLayout 사이즈 설정
	public void setLayoutSize(int width, int height) {
		LayoutParams params = new LayoutParams(width, height);

		this.setLayoutParams(params);
		// Only pages created after this call use the new size.
		CHILDLAYOUT_WIDTH = width;
		CHILDLAYOUT_HEIGHT = height;
	}
	
	/*
	 * 속도 설정  함수 
	 */
	public void setVelocity(int moveVelocity) {
		VELOCITY = moveVelocity;
	}
	
	/*
	 * 총개수 셋팅
	 */
	public void setTotalListLen(int len) {
		totalListLen = len;
		if (totalListLen <= 1) {
			NotScroll = true;
		} else {
			NotScroll = false;
		}
	}
	

	public void setScrollLayoutPadding(int left, int top, int right, int bottom) {
		PADDING_LEFT = left;
		PADDING_TOP = top;
		PADDING_RIGHT = right;
		PADDING_BOTTOM = bottom;
	}

	/*
	 * 루프 셋팅
	 */
	public void setLoop(boolean loop) {
		isLoop = loop;
	}

	/*
	 * 뷰페이저 리턴
	 */
	public RelativeLayout getLayOut() {
		return moveLayout;
	}

	// 자원 해제
	public void clearResource() {
		// After this call, loadList and touch handling must not run, because the layout parameters
		// and runnables are null.
		if (moveLayout != null) {
			RecycleUtils.recursiveRecycle(moveLayout); // null참조를 해제
			moveLayout.removeAllViews(); // 레이아웃값 전체 지움
			moveLayout = null;
		}
		moveLayParms = null;
		listener = null; // listener 값 해제
		onscroll = null; // OnScroll 해제
		moveRun = null; // OnFling 해제

		RecycleUtils.recursiveRecycle(this); // ScrollLayout null참조를 해제
		this.removeAllViews(); // 자식 뷰 전체 제거
	}

	// ///////////////////////////////////////////////////////////////////////
	// // 4.private 분야 //
	// ///////////////////////////////////////////////////////////////////////
	private void getView(int updatePos, int layOutIdx) {
		if (listener != null) {
			if (moveLayout != null) {
				if (nowFlicking)
					nowFlicking = false;
				listener.addScrollingSet(updatePos, (RelativeLayout) moveLayout
						.getChildAt(layOutIdx), nowFocusIdx);
			}
		}
	}

	// 뷰페이저 부분 만들기
	private void initScroll() {
		this.moveLayout = new RelativeLayout(this.getContext());
		this.moveLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		moveLayParms = (RelativeLayout.LayoutParams) this.moveLayout
				.getLayoutParams();
		
		if (totalListLen <= 1) {
			NotScroll = true;
		}
		addView(this.moveLayout); // Layout에 추가
	}

	// 중앙에 둘 차일드 레이아웃 정렬
	private void setOrder(int addIdx) {
		// Expects exactly three children and an addIdx of 0 or the last index. Keeps the two pages
		// next to the new one and hands the dropped page to the listener before removal. It then
		// shifts the kept pages by one width and inserts a fresh page at the vacated end.
		RelativeLayout[] temp = new RelativeLayout[2];
		int startIdx = 0;
		int delIdx = 0;

		if (addIdx == 0) { // 0번쨰 인덱스
			startIdx = 0;
			delIdx = 2;
		} else if (addIdx == moveLayout.getChildCount() - 1) { // 2번째 인덱스
			startIdx = 1;
			delIdx = 0;
		}

		for (int cnt = 0; cnt < temp.length; cnt++) {
			temp[cnt] = (RelativeLayout) moveLayout.getChildAt(startIdx + cnt);
		}

		if (listener != null)
			listener.delScrollingSet((RelativeLayout) moveLayout.getChildAt(delIdx));
		moveLayout.removeAllViews();

		if (startIdx == 0) {
			moveLayout.addView(addScrollChild(addIdx));

			for (int childCount = 0; childCount < temp.length; childCount++) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) temp[childCount]
						.getLayoutParams();
				params.leftMargin = params.leftMargin + CHILDLAYOUT_WIDTH;

				moveLayout.addView(temp[childCount]);
			}
		} else if (startIdx == 1) {
			for (int childCount = 0; childCount < temp.length; childCount++) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) temp[childCount]
						.getLayoutParams();
				params.leftMargin = params.leftMargin - CHILDLAYOUT_WIDTH;

				moveLayout.addView(temp[childCount]);
			}

			moveLayout.addView(addScrollChild(addIdx));
		}
	}

	// 자식 레이아웃 추가
	private RelativeLayout addScrollChild(int idx) {
		RelativeLayout layout = new RelativeLayout(this.getContext());
		layout.setLayoutParams(new LayoutParams(CHILDLAYOUT_WIDTH,
				CHILDLAYOUT_HEIGHT));

		// 패딩값 설정
		layout.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT,
				PADDING_BOTTOM);

		layout.setGravity(Gravity.CENTER); // 중앙 정렬
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
				.getLayoutParams(); // 상대적으로 정렬해줌
		params.setMargins(CHILDLAYOUT_WIDTH * idx, 0, 0, 0);

		return layout;
	}

	// 터치이벤트
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (NotScroll == false) {
				downX = (int) ev.getRawX(); // 터치 다운일때 좌표 셋팅
				flickdownX = (int) ev.getRawX();
				// Touching during a fling stops it, so the drag continues from wherever the pages
				// are.
				if (moveRun.dragingCheck) {				
					// 이동량이 존재 하는 상태에서 touch down을 한다면  OnFling에 있던 값들을 지움 
					removeCallbacks(moveRun);
					moveRun.dragingCheck = false;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (NotScroll == false) {
				int moveX = (int) ev.getRawX() - downX; // 이동했을때 좌표 조정

				// Caps each move event at one step, so a fast swipe cannot jump past a page
				// boundary in a single setPos call.
				if (Math.abs(moveX) >= moveGab) { // 이동량이 moveGab보다 크다면
					if (moveX < 0) {
						moveX = -moveGab;
					} else if (moveX > 0) {
						moveX = moveGab;
					}
				}

				onscroll.setMoveGab(moveX); // onScroll 이동량 셋팅
				// The same Runnable is reposted on every move, so pending runs apply the latest
				// delta. All of them are dropped on ACTION_UP.
				postDelayed(onscroll, SCROLLTIMEOUT); // 이동량 값이 정해졌을때 허용
				downX = (int) ev.getRawX(); // 다시 값을 셋팅
			}
			break;
		case MotionEvent.ACTION_UP:
			if (NotScroll == false) {
				// Read before init(), because init clears the flag.
				boolean forceDrop = onscroll.isForce(); //강제 종료
				onscroll.init();
				removeCallbacks(onscroll);

				int cutGab = CHILDLAYOUT_WIDTH / 2;
				int nowX = Math.abs(moveLayParms.leftMargin);
				// Distance past the last page boundary. With width 480, a drag 100 px left gives
				// margin -580 and xEdge 100. A drag 100 px right gives xEdge 380.
				int xEdge = nowX % CHILDLAYOUT_WIDTH;

				// 이동 transition 값들
				flickUpX = (int) ev.getRawX(); //땐 x좌표
				// Duration in tenths of a second, at least 1. For example, 300 px in 150 ms gives
				// flickTime 1 and countX 150, above the threshold of 30.
				flickTime = (int) (ev.getEventTime() - ev.getDownTime()) / 100; //속도 나누기

				if (flickTime <= 0)
					flickTime = 1;

				countX = (Math.abs(flickdownX - flickUpX)) / flickTime / 2;

				// 플릭이면
				if (countX >= 30 && forceDrop != true) { 
					int scrollNum = 0;

					if (flickdownX - flickUpX < 0) { // drag in right
						// The pages are already aligned, so a right flick still moves a whole
						// page.
						if (xEdge == 0)
							xEdge = CHILDLAYOUT_WIDTH;

						moveRun.setMoveDistance((scrollNum * CHILDLAYOUT_WIDTH) + xEdge);
						post(moveRun);
					} else if (flickdownX - flickUpX > 0) { // drag in left
						moveRun.setMoveDistance(-(CHILDLAYOUT_WIDTH - xEdge + (scrollNum * CHILDLAYOUT_WIDTH)));
						post(moveRun);
					}
				} // 플릭이 아니면...
				else {
					// A release that is not a flick snaps to the nearer page. Less than half a
					// width returns to the current page; otherwise it advances.
					if (xEdge < cutGab) {
						moveRun.setMoveDistance(xEdge);
						post(moveRun);
					} else {
						moveRun.setMoveDistance(-(CHILDLAYOUT_WIDTH - xEdge));
						post(moveRun);
					}
				}
			}
			break;
		}
		return true;
	}

	// RePosition
	public void setResume() {
		if (totalListLen > 1) {
			if (moveLayParms != null) {
				if (moveLayParms.leftMargin != -CHILDLAYOUT_WIDTH)
					requestRevisionX();
			}
		}
	}

	// 진행 중인 스크롤 중지
	public void setPause() {

		if (onscroll != null) {
			onscroll.init();
			removeCallbacks(onscroll);
		}

		if (moveRun != null) {
			moveRun.init();
			removeCallbacks(moveRun);
		}
	}
	
	// 현재의 레이아웃 위치를 가까운 페이지로 수정
	private void requestRevisionX() {
		int cutGab = CHILDLAYOUT_WIDTH / 2;
		int nowX = Math.abs(moveLayParms.leftMargin);
		int xEdge = nowX % CHILDLAYOUT_WIDTH;

		if (xEdge < cutGab) {
			moveRun.setMoveDistance(xEdge);
			post(moveRun);
		} else {
			moveRun.setMoveDistance(-(CHILDLAYOUT_WIDTH - xEdge));
			post(moveRun);
		}
	}
	
	// 현재 포지션
	public int getNowFocusIdx() {
		return nowFocusIdx;
	}

	// 루프가 아닐 때 처음/마지막 인덱스에서 이동을 막을지 여부
	public boolean isLoopDrop(int moveX, int flickGab) {
		boolean noNextMove = false; // 다음무브 false

		if (isLoop == false) {
			if (moveX >= 0 // 1. 이동값이 0이상일시
					&& (moveLayParms.leftMargin + moveX) >= -CHILDLAYOUT_WIDTH) { 
				if (nowFocusIdx == 0) { // 첫 번째 인덱스의 경우 루프 중단
					noNextMove = true;
				}else{
					noNextMove = false;
				}
			} else if (moveX <= 0 // 2. 이동값이 0이하일시 
					&& (moveLayParms.leftMargin + moveX) <= -CHILDLAYOUT_WIDTH) { 
				if (nowFocusIdx == totalListLen - 1) { // 마지막 인덱스의 경우 루프 중단
					noNextMove = true;
				}else{
					noNextMove = false;
				}
			}
		}
		return noNextMove;
	}
	
	// 드레그, 플링때 사용하는 좌표이동
	private void setPos(int moveX, int flickGab) {

		int moveflag = 0;
		
		// Passing -2W means the right page is now centered. Focus advances, the pages rotate, and
		// the margin returns to -W plus the overshoot. Java's remainder keeps the sign, so -974
		// with width 480 becomes -480 + -14 = -494.
		if ((moveLayParms.leftMargin + moveX) <= -(CHILDLAYOUT_WIDTH * 2)) {
			nowFocusIdx++;
			nowFocusIdx %= totalListLen;
			int addIdx = moveLayout.getChildCount() - 1;
			setOrder(addIdx);
			moveLayParms.leftMargin = -CHILDLAYOUT_WIDTH + ((moveLayParms.leftMargin + moveX) % CHILDLAYOUT_WIDTH);
			moveX = 0;
			moveflag=1;
		} else if ((moveLayParms.leftMargin + moveX) >= 0) {
			nowFocusIdx += totalListLen - 1;
			nowFocusIdx %= totalListLen;

			setOrder(0);
			moveLayParms.leftMargin = - CHILDLAYOUT_WIDTH + ((moveLayParms.leftMargin + moveX) % CHILDLAYOUT_WIDTH);
			moveX = 0;
			moveflag=2;
		}
		
		// Without looping, stops at the first or last item by pinning the middle page and
		// cancelling the fling.
		if(isLoopDrop(moveX, flickGab)){
			moveLayParms.setMargins(-CHILDLAYOUT_WIDTH, 0, -getLayoutParams().width, 0);
			removeCallbacks(moveRun);
			
		}else{
			moveLayParms.setMargins((moveLayParms.leftMargin + moveX), 0, -getLayoutParams().width, 0);
			requestLayout();
			
			// Posted so the newly added end page is filled after the layout pass. Flag 0 fills the
			// last child with the next item; flag 1 fills the first child with the previous one.
			if(moveflag == 1){
				post(new AddgetView(0));
			}else if (moveflag==2){
				post(new AddgetView(1));
			}
		}

	}

	// 레이아웃 재정렬 후 새로 추가된 차일드에 리소스 전달
	class AddgetView implements Runnable {
		int moveflag;
		
		// 이동 방향 플래그
		public AddgetView(int flag) {
			moveflag = flag;
		}

		@Override
		public void run() {
			if (moveflag == 0) {
				getView((nowFocusIdx + 1) % totalListLen,
						moveLayout.getChildCount() - 1);
			} else if (moveflag == 1) {
				getView((nowFocusIdx + (totalListLen - 1)) % totalListLen, 0);
			}
		}
	}
	
	// 이전 이후 위치
	public int getNextPosition() {
		int nextPos = nowFocusIdx; // 현재 아무것도 하지 않았다면 현재 값
		if (moveRun != null) {
			// A negative distance means the pages move left toward the next item. A positive one
			// means the previous item, wrapping around.
			if (moveRun.getMoveDistance() < 0) {
				nextPos += 1;
				nextPos %= totalListLen;
			} else if (moveRun.getMoveDistance() > 0) {
				nextPos += totalListLen - 1;
				nextPos %= totalListLen;
			}
		}

		return nextPos;
	}
	
	// 스크롤을 쓰고 있을때의 상태 (터치를 할시 스크롤을 막기 위한 Flag)
	public boolean isFlicking() {
		return nowFlicking;
	}

	// 플링 이동을 단계별로 처리하는 Runnable
	class OnFling implements Runnable {
		public boolean dragingCheck = false;
		private int moveDistansX;

		public void init() {
			moveDistansX = 0;
			dragingCheck = false;
		}

		public int getMoveDistance() {
			return moveDistansX;
		}
        // 이동량 저장
		public void setMoveDistance(int distance) {
			moveDistansX = distance;
			// Stays true until getView next hands a page to the listener.
			nowFlicking = true;
		}
        // 이동량을 moveGab 단위로 나누어 이동
		@Override
		public void run() {
			int nowGab;

			if (moveDistansX != 0) {
				dragingCheck = true;

				if (moveDistansX < 0) {
					if (Math.abs(moveDistansX) < moveGab) {
						nowGab = moveDistansX;
					} else {
						nowGab = -moveGab;
					}
					setPos(nowGab, 0);
					moveDistansX += Math.abs(nowGab);

					// Reposted before the zero check. Once the distance is used up,
					// removeCallbacks below cancels this repost and ends the animation.
					post(this);

					if (moveDistansX >= 0) {
						moveDistansX = 0;
					}
				} else if (moveDistansX > 0) {
					if (Math.abs(moveDistansX) < moveGab) {
						nowGab = moveDistansX;
					} else {
						nowGab = moveGab;
					}

					setPos(nowGab, 0);
					moveDistansX -= nowGab;

					post(this);

					if (moveDistansX <= 0) {
						moveDistansX = 0;
					}
				}
			}

			if (moveDistansX == 0) {
				dragingCheck = false;
				removeCallbacks(this);
			}
		}
	}

	class OnScroll implements Runnable {
		int moveX = 0;
		int acquireX = 0;
		boolean forceDrop = false;

		public void init() {
			moveX = 0;
			acquireX = 0;
			forceDrop = false;
		}

		public void setMoveGab(int gab) {
			moveX = gab;
		}

		@Override
		public void run() {
			// Ignores further drag once this gesture's total would reach one width, and sets
			// forceDrop so ACTION_UP snaps instead of flicking.
			if (Math.abs(acquireX + moveX) < CHILDLAYOUT_WIDTH) {
				setPos(moveX, 0);
				acquireX += moveX;
			} else {
				forceDrop = true;
			}
		}

		public boolean isForce() {
			return forceDrop;
		}

		public int getAcquireX() {
			return acquireX;
		}
	}

}
