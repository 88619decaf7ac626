/*
 * Shows the stored call history as a list that can be filtered to missed calls, put into a delete
 * mode, or cleared after a confirmation, with a detail panel that lists a call's recordings.
 * getCallLog fills callLogArr from TBL_CALL_LOG, joined with a per-call count of TBL_CALL_REC
 * rows, and CallLogAdapter reads that list directly. Tapping a row stores it in callLogVO, loads
 * its recordings into callRecArr for CallRecAdapter, and swaps listPanel for infoPanel. One
 * CallLogEvtListener handles every click by view id, and the selected state of the buttons serves
 * as the mode flags that the query and row rendering read. setLayout, run from onCreate, must come
 * before getCallLog, run from onResume, because it creates the lists, adapters and buttons that
 * getCallLog uses.
 */
package com.talradex.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.DBUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.TableInfo;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

/**
 * 통화 기록 처리 액티비티 클래스
 * 
 */
public class CallLog extends TimerActivity {

    /**
     * The selected state of these buttons is the screen's mode. btnGetAll and btnGetMiss pick the
     * query filter, and btnDelete switches the row button between calling and deleting. btnAllDel
     * only opens the confirmation dialog.
     */
    private Button btnGetAll;
    private Button btnGetMiss;
    private Button btnDelete;
    private Button btnAllDel;

    /**
     * Neither adapter keeps its own copy of the data: both read callLogArr and callRecArr from the
     * outer class, so each list must be changed in place and then notifyDataSetChanged called.
     */
    private CallLogAdapter callLogAdt = null;
    private CallRecAdapter callRecAdt = null;

    private ArrayList<CallLogVO> callLogArr = null;
    private ArrayList<CallRecVO> callRecArr = null;

    /**
     * One listener instance serves the list items, the top buttons, the detail-panel buttons and
     * the per-row call and play icons, and it tells them apart by view id.
     */
    private CallLogEvtListener callLogEvtListener = null;

    /**
     * These drawables are loaded once in onCreate so that getView and getCallTypeImage can reuse
     * them for every row instead of reloading them.
     */
    private Drawable btnPhoneImage;
    private Drawable icon_recvcall;
    private Drawable icon_sendcall;
    private Drawable icon_misscall;
    private Drawable icon_recvmsg;
    private Drawable icon_sendmsg;

    /**
     * Only one of these two panels is shown at a time: onItemClick hides the list and shows the
     * detail panel, and onBackPressed reverses that.
     */
    private ViewGroup listPanel;
    private ViewGroup infoPanel;

    /**
     * This is the row last opened in the detail panel. The call and add-contact buttons act on it,
     * and it stays null until a row has been tapped.
     */
    private CallLogVO callLogVO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The images are loaded before setLayout, and any failure here is only logged. In that
            // case onResume's getCallLog runs with null lists and its exception is caught and
            // logged too.
            btnPhoneImage = this.getResources().getDrawable(R.drawable.btn_calld);
            icon_recvcall = this.getResources().getDrawable(R.drawable.icon_recvcall);
            icon_sendcall = this.getResources().getDrawable(R.drawable.icon_sendcall);
            icon_misscall = this.getResources().getDrawable(R.drawable.icon_misscall);
            icon_recvmsg = this.getResources().getDrawable(R.drawable.icon_recvmsg);
            icon_sendmsg = this.getResources().getDrawable(R.drawable.icon_sendmsg);
            setLayout();
        } catch (Exception e) {
            CommonUtil.print(e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // The list is reloaded on every resume, so rows written to the database while the
            // screen was hidden appear when it returns.
            getCallLog();
        } catch (Exception e) {
            CommonUtil.print(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first closes the detail panel if it is open. Only when the list is already
            // showing does it send message 2024 to the main activity handler.
            if (listPanel.getVisibility() == View.INVISIBLE && infoPanel.getVisibility() == View.VISIBLE) {
                super.setVisibleTimerZero();
                listPanel.setVisibility(View.VISIBLE);
                infoPanel.setVisibility(View.INVISIBLE);
            } else {
                DataWarehouse.mainActivityHandler.obtainMessage(2024).sendToTarget();
            }
        } catch (Exception e) {
            CommonUtil.print(e);
        }
    }

    /**
     * LAYOUT 초기화 처리 메소드
     * 
     * @throws Exception
     */
    private void setLayout() throws Exception {
        setContentView(R.layout.tab_calllog_list);
        listPanel = (ViewGroup) findViewById(R.id.listPanel);
        infoPanel = (ViewGroup) findViewById(R.id.infoPanel);

        ListView listView = (ListView) findViewById(R.id.recentList);
        ListView utilListView = (ListView) findViewById(R.id.callRecList);

        // Both lists are created before the adapters that read them, so getCount never sees null
        // once setLayout has finished.
        listView.setAlwaysDrawnWithCacheEnabled(true);

        callLogArr = new ArrayList<CallLogVO>();
        callRecArr = new ArrayList<CallRecVO>();

        callLogAdt = new CallLogAdapter(this);
        callRecAdt = new CallRecAdapter(this);

        listView.setAdapter(callLogAdt);
        utilListView.setAdapter(callRecAdt);

        callLogEvtListener = new CallLogEvtListener();
        listView.setOnItemClickListener(callLogEvtListener);

        this.btnGetAll = (Button) findViewById(R.id.recentAll);
        this.btnGetMiss = (Button) findViewById(R.id.recentMissed);
        this.btnDelete = (Button) findViewById(R.id.recentDel);
        this.btnAllDel = (Button) findViewById(R.id.recentAllDel);

        // Starting with "all" selected and delete mode off means the first getCallLog from
        // onResume loads every call, and rows show the call icon.
        btnGetAll.setSelected(true);
        btnGetMiss.setSelected(false);
        btnDelete.setSelected(false);

        btnGetAll.setOnClickListener(callLogEvtListener);
        btnGetMiss.setOnClickListener(callLogEvtListener);
        btnDelete.setOnClickListener(callLogEvtListener);
        btnAllDel.setOnClickListener(callLogEvtListener);

        ((Button) findViewById(R.id.btnCallLogCall)).setOnClickListener(callLogEvtListener);
        ((Button) findViewById(R.id.btnCallLogAddr)).setOnClickListener(callLogEvtListener);

        // Message 2063 is sent only if the main handler exists. A null handler is skipped so that
        // the layout can still finish.
        if (DataWarehouse.mainHandler != null) {
            DataWarehouse.mainHandler.obtainMessage(2063).sendToTarget();
        }
    }

    /**
     * 최근 착,발신 내역 조회 및 ListView Adapter 설정 메소드
     * 
     */
    private void getCallLog() {
        try {
            // The list is emptied in place rather than replaced, because the adapter reads this
            // same list object.
            while (callLogArr.size() > 0) {
                callLogArr.remove(0);
            }

            // Each call-log row is left-joined to a subquery that counts recordings per
            // (LOG_START, LOG_CALLER, LOG_CALLED). ifnull turns the missing count of a call with
            // no recordings into 0; for example, a call with two matching TBL_CALL_REC rows gets
            // REC_CNT 2 and one with none gets 0.
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("\tselect\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.START_DATE,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.CONN_DATE,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.END_DATE,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.DURATION,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.CALL_TYPE,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.DEST_NO,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.DEST_NM,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.CALLER_NO,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.CALLED_NO,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tA.SEND_FLAG,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tifnull( B.REC_CNT, 0 ) as REC_CNT\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\tfrom TBL_CALL_LOG A\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\tleft outer join (\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tselect\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\t\tLOG_START,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\t\tLOG_CALLER,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\t\tLOG_CALLED,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\t\tcount( LOG_START ) as REC_CNT\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tfrom TBL_CALL_REC\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\t\tgroup by LOG_START, LOG_CALLER, LOG_CALLED\t\t\n");
            sqlStr.append("\t) B\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\ton A.START_DATE = B.LOG_START\t\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\tand A.CALLER_NO = B.LOG_CALLER\t\t\t\t\t\t\t\t\t\n");
            sqlStr.append("\tand A.CALLED_NO = B.LOG_CALLED\t\t\t\t\t\t\t\t\t\n");

            // The missed-call button adds the CALL_TYPE = '3' filter, which matches the type that
            // getCallTypeImage shows with icon_misscall. Otherwise every call type is returned.
            // Rows are always ordered newest first.
            if (btnGetMiss.isSelected()) {
                sqlStr.append("\twhere CALL_TYPE = '3'\t\t\t\t\t\t\t\t\t\t\t\n");
            }
            sqlStr.append("\torder by A.START_DATE desc\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n");

            DataWarehouse.dbAdt.connectMng(true);
            Cursor cursor = DataWarehouse.dbAdt.dataSelect(sqlStr.toString());

            // An empty cursor skips the loop. Otherwise the row the cursor is on is read first,
            // and moveToNext is called afterwards, so the loop ends after the last row when
            // moveToNext returns false.
            while (cursor.getCount() >= 1) {
                long startDate = DBUtil.getLong(cursor, "START_DATE");
                long connDate = DBUtil.getLong(cursor, "CONN_DATE");
                long endDate = DBUtil.getLong(cursor, "END_DATE");
                long duration = DBUtil.getLong(cursor, "DURATION");
                int callType = DBUtil.getInt(cursor, "CALL_TYPE");
                String destNo = DBUtil.getString(cursor, "DEST_NO");
                String destNm = DBUtil.getString(cursor, "DEST_NM");
                String callerNo = DBUtil.getString(cursor, "CALLER_NO");
                String calledNo = DBUtil.getString(cursor, "CALLED_NO");
                String sendFlag = DBUtil.getString(cursor, "SEND_FLAG");
                int recCnt = DBUtil.getInt(cursor, "REC_CNT");

                // connDate, endDate and sendFlag are read and passed in, but the CallLogVO
                // constructor keeps only startDate, duration, callType, both numbers, destNm and
                // recCnt.
                callLogArr.add(new CallLogVO(startDate, connDate, endDate, duration, callType, destNo, destNm, callerNo,
                        calledNo, sendFlag, recCnt));

                if (cursor.moveToNext() != true) {
                    break;
                }
            }

            cursor.close();
            // The connection is opened with connectMng(true) before the query and released with
            // connectMng(false) only after the cursor is closed. Every database access in this
            // class uses the same bracket.
            DataWarehouse.dbAdt.connectMng(false);

            callLogAdt.notifyDataSetChanged();
        } catch (Exception e) {
            CommonUtil.print(e);
        }

    }

    /**
     * Loads the recordings of one call, found by the same three values that key the join in
     * getCallLog, oldest first. They go into callRecArr for the detail panel's list.
     */
    private void getCallRec(long logStart, String logCaller, String logCalled) {
        try {
            while (callRecArr.size() > 0) {
                callRecArr.remove(0);
            }

            // LOG_START is a number and is appended as is, while both phone numbers are quoted
            // after escapeSql doubles any single quote inside them.
            String filter = "LOG_START=" + logStart + " and LOG_CALLER='" + escapeSql(logCaller) + "' and LOG_CALLED='"
                    + escapeSql(logCalled) + "'";
            String sorter = "START_DATE asc";

            DataWarehouse.dbAdt.connectMng(true);
            Cursor cursor = DataWarehouse.dbAdt.dataSelect("TBL_CALL_REC", TableInfo.TblCallRec.COLS, filter, sorter);

            // This uses the same read-then-advance loop as getCallLog, keeping only each
            // recording's start time and file path.
            while (cursor.getCount() >= 1) {
                long startDate = DBUtil.getLong(cursor, "START_DATE");
                String filePath = DBUtil.getString(cursor, "FILE_PATH");

                callRecArr.add(new CallRecVO(startDate, filePath));

                if (cursor.moveToNext() != true) {
                    break;
                }
            }

            cursor.close();
            DataWarehouse.dbAdt.connectMng(false);

            callRecAdt.notifyDataSetChanged();
        } catch (Exception e) {
            CommonUtil.print(e);
        }
    }

    /**
     * Renders callLogArr rows and uses a ViewHolder kept in the row's tag, so recycled rows skip
     * the findViewById calls.
     */
    private class CallLogAdapter extends BaseAdapter {
        private Context context;

        public CallLogAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return callLogArr.size();
        }

        @Override
        public Object getItem(int position) {
            return callLogArr.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position. Items are identified by their index in callLogArr,
            // which changes on every reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rtView = convertView;
            try {
                CallLogVO recentVO = callLogArr.get(position);

                ViewHolder holder;

                if (rtView == null) {
                    LayoutInflater inflate = LayoutInflater.from(context);

                    rtView = inflate.inflate(R.layout.tab_calllog_listitem, parent, false);
                    // This tag is replaced by the ViewHolder a few lines later, so on any row view
                    // the tag holds the holder, which is why onItemClick reads the item from the
                    // adapter.
                    rtView.setTag(recentVO);

                    ImageView icon = (ImageView) rtView.findViewById(R.id.recentIcon);
                    TextView recentNm = (TextView) rtView.findViewById(R.id.recentNm);
                    TextView recentTelNo = (TextView) rtView.findViewById(R.id.recentTelNo);
                    TextView recentDate = (TextView) rtView.findViewById(R.id.recentDate);
                    ImageView makeCall = (ImageView) rtView.findViewById(R.id.makeCall);
                    ImageView recCntIcon = (ImageView) rtView.findViewById(R.id.recCntIcon);

                    holder = new ViewHolder();
                    holder.icon = icon;
                    holder.recentNm = recentNm;
                    holder.recentTelNo = recentTelNo;
                    holder.recentDate = recentDate;
                    holder.makeCall = makeCall;
                    holder.recCntIcon = recCntIcon;

                    rtView.setTag(holder);
                } else {
                    // A recycled row is given every field below again, because it may still show
                    // another call's data.
                    holder = (ViewHolder) rtView.getTag();
                }

                if (holder.icon != null) {
                    holder.icon.setImageDrawable(getCallTypeImage(recentVO.callType));
                }

                if (holder.recentNm != null) {
                    holder.recentNm.setText(recentVO.destNm);
                }

                if (holder.recentTelNo != null) {
                    holder.recentTelNo.setText(CommonUtil.strTelNoFormat(recentVO.destNo));
                }

                if (holder.recentDate != null) {
                    holder.recentDate.setText(getDateNm(recentVO.startDate));
                }

                if (holder.recCntIcon != null) {
                    // The recording marker is shown only when the join counted at least one
                    // recording for this call.
                    holder.recCntIcon.setVisibility(recentVO.recCnt > 0 ? View.VISIBLE : View.INVISIBLE);
                }

                // In delete mode the row's button shows the notreg image and is always visible.
                // Its click still goes to cmdCallInfo, which deletes because it checks the same
                // button. The row's VO is put in the button's tag each time, so a recycled button
                // acts on the row it now shows.
                if (btnDelete.isSelected()) {
                    holder.makeCall.setVisibility(View.VISIBLE);
                    holder.makeCall.setImageResource(R.drawable.notreg);
                    holder.makeCall.setTag(recentVO);
                    holder.makeCall.setOnClickListener(callLogEvtListener);
                } else {
                    // Outside delete mode a row with an empty destination number hides the call
                    // button, since there is nothing to dial.
                    if (recentVO.destNo.equals("")) {
                        holder.makeCall.setVisibility(View.INVISIBLE);
                    } else {
                        holder.makeCall.setVisibility(View.VISIBLE);
                        holder.makeCall.setImageDrawable(btnPhoneImage);
                        holder.makeCall.setTag(recentVO);
                        holder.makeCall.setOnClickListener(callLogEvtListener);
                    }
                }
            } catch (Exception e) {
                CommonUtil.print(e);
            }

            return rtView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView recentNm;
            TextView recentTelNo;
            TextView recentDate;
            ImageView makeCall;
            ImageView recCntIcon;
        }
    }

    /**
     * Renders one row per recording. It inflates a new view for every call and does not reuse
     * convertView.
     */
    private class CallRecAdapter extends BaseAdapter {
        private Context context;

        public CallRecAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return callRecArr.size();
        }

        @Override
        public Object getItem(int position) {
            return callRecArr.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rtView = null;
            try {
                CallRecVO callRecVo = callRecArr.get(position);

                rtView = LayoutInflater.from(context).inflate(R.layout.tab_calllog_recitem, parent, false);

                TextView callRecTime = (TextView) rtView.findViewById(R.id.callRecTime);
                ImageView callRecPlay = (ImageView) rtView.findViewById(R.id.callRecPlay);

                if (callRecTime != null) {
                    callRecTime.setText(getDateNm(callRecVo.startDate));
                }

                if (callRecPlay != null) {
                    callRecPlay.setTag(callRecVo.filePath);
                    callRecPlay.setOnClickListener(callLogEvtListener);
                }

            } catch (Exception e) {
                CommonUtil.print(e);
            }

            return rtView;
        }
    }

    private class CallLogEvtListener implements View.OnClickListener, AdapterView.OnItemClickListener {
        @Override
        public void onClick(View view) {
            try {

                switch (view.getId()) {
                // Switching between "all" and "missed" flips both selected states and then
                // reloads, because getCallLog reads btnGetMiss to choose its filter.
                case R.id.recentAll:
                    btnGetAll.setSelected(true);
                    btnGetMiss.setSelected(false);
                    getCallLog();
                    break;

                case R.id.recentMissed:
                    btnGetAll.setSelected(false);
                    btnGetMiss.setSelected(true);
                    getCallLog();
                    break;

                // Delete mode only toggles a flag and redraws the rows. No query runs, because
                // getView reads btnDelete to choose each row button's image and visibility.
                case R.id.recentDel:
                    btnDelete.setSelected(!btnDelete.isSelected());
                    callLogAdt.notifyDataSetChanged();
                    break;

                case R.id.recentAllDel:
                    deleteAllList();
                    break;

                // This handler and the next act on the row last opened in the detail panel. Before
                // any row is opened callLogVO is null, and they do nothing. The call sends message
                // 2032 with arg1 2 and the number as its object.
                case R.id.btnCallLogCall:
                    if (callLogVO != null) {
                        DataWarehouse.mainHandler.obtainMessage(2032, 2, 0, callLogVO.destNo).sendToTarget();
                    }
                    break;

                case R.id.btnCallLogAddr:
                    if (callLogVO != null) {
                        // Opens the system's contact insert screen with the destination number in
                        // the "phone" extra.
                        Intent intent = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", callLogVO.destNo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    break;

                case R.id.makeCall:
                    if (view != null && view.getTag() != null) {
                        cmdCallInfo((CallLogVO) view.getTag());
                    }
                    break;

                case R.id.callRecPlay:
                    if (view.getTag() != null) {
                        // Asks the system to open the recording's file as audio/wav. Without a
                        // matching app startActivity throws, and the catch below only logs it.
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        Uri fileUri = Uri.parse("file://" + view.getTag().toString());
                        i.setDataAndType(fileUri, "audio/wav");
                        startActivity(i);
                    }
                    break;

                default:
                    break;
                }
            } catch (Exception e) {
                CommonUtil.print(e);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // the row view's tag holds the ViewHolder, so take the item from the adapter
                Object item = parent.getItemAtPosition(position);
                if (item != null) {
                    // The selection is kept in the shared callLogVO field so that the detail
                    // panel's call and add-contact buttons can act on it after this method
                    // returns.
                    callLogVO = (CallLogVO) item;
                    getCallRec(callLogVO.startDate, callLogVO.callerNo, callLogVO.calledNo);

                    ((ImageView) findViewById(R.id.callLogTypeIcon)).setImageResource(getCallTypeResource(callLogVO.callType));
                    ((TextView) findViewById(R.id.callLogDestNm)).setText(callLogVO.destNm);
                    ((TextView) findViewById(R.id.callLogDuration)).setText(callLogVO.duration / 60 + ":" + callLogVO.duration % 60);
                    ((TextView) findViewById(R.id.callLogDestNo)).setText(CommonUtil.strTelNoFormat(callLogVO.destNo));
                    ((TextView) findViewById(R.id.callLogStartDate)).setText(getDateNm(callLogVO.startDate));

                    listPanel.setVisibility(View.INVISIBLE);
                    infoPanel.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                CommonUtil.print(e);
            }
        }
    }

    /**
     * Row-button action that depends on the mode. In delete mode it deletes this call's row and
     * reloads the list. Otherwise it sends message 2032 with arg1 2 and the destination number,
     * the same message the detail panel's call button sends.
     */
    private void cmdCallInfo(CallLogVO callLogVo) {
        try {
            if (btnDelete.isSelected()) {
                String callerNo = callLogVo.callerNo;
                String calledNo = callLogVo.calledNo;
                long startDate = callLogVo.startDate;

                // The row is matched on start time and both numbers, the same three values that
                // link a call to its recordings. START_DATE is written as a quoted literal here,
                // unlike the unquoted LOG_START in getCallRec.
                String whereStr = "START_DATE = '" + startDate + "' and ";
                whereStr += "CALLER_NO = '" + escapeSql(callerNo) + "' and ";
                whereStr += "CALLED_NO = '" + escapeSql(calledNo) + "'";

                DataWarehouse.dbAdt.connectMng(true);
                DataWarehouse.dbAdt.dataDelete("TBL_CALL_LOG", whereStr);
                DataWarehouse.dbAdt.connectMng(false);

                getCallLog();
            } else {
                DataWarehouse.mainHandler.obtainMessage(2032, 2, 0, callLogVo.destNo).sendToTarget();
            }
        } catch (Exception e) {
            CommonUtil.print(e);
        }
    }

    /**
     * Only asks for confirmation here. The delete itself runs in the positive-button callback,
     * after the user taps confirm.
     */
    private void deleteAllList() {
        try {
            // The dialog is built on DataWarehouse.mainActCtx rather than on this activity's own
            // context.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DataWarehouse.mainActCtx);
            alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertBuilder.setTitle(R.string.alldel);
            alertBuilder.setMessage("전체 통화 목록이 삭제 됩니다.");
            alertBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        DataWarehouse.dbAdt.connectMng(true);
                        // After the table is cleared the list is reloaded, so the adapter shows
                        // the result of a fresh query rather than a list cleared by hand.
                        DataWarehouse.dbAdt.dataDelete("TBL_CALL_LOG", "");
                        DataWarehouse.dbAdt.connectMng(false);
                        getCallLog();
                    } catch (Exception e) {
                        CommonUtil.print(e);
                    }
                }
            });
            // There is no negative button, so cancelling by back or an outside tap only closes the
            // dialog and nothing is deleted.
            alertBuilder.setCancelable(true);
            Dialog alertDialog = alertBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            CommonUtil.print(e);
        }
    }

    // 착,발신구분에 따른 아이콘 리턴
    private Drawable getCallTypeImage(int callType) {
        // Any call type not listed below keeps this default; for example, type 7 shows
        // icon_sendcall, the same as type 2.
        Drawable rtIcon = icon_sendcall;
        try {
            switch (callType) {
            case 1:
                rtIcon = icon_recvcall;
                break;
            case 2:
                rtIcon = icon_sendcall;
                break;
            case 3:
                rtIcon = icon_misscall;
                break;
            case 13:
                rtIcon = icon_recvmsg;
                break;
            case 14:
                rtIcon = icon_sendmsg;
                break;
            }
        } catch (Exception e) {
            CommonUtil.print(e);
        }
        return rtIcon;
    }

    // 착,발신구분에 따른 아이콘 리소스 ID 리턴
    private int getCallTypeResource(int callType) {
        // Same mapping as getCallTypeImage, but returns resource ids for setImageResource in the
        // detail panel. The two switches must be kept in step when a call type is added.
        int rtIcon = R.drawable.icon_sendcall;
        switch (callType) {
        case 1:
            rtIcon = R.drawable.icon_recvcall;
            break;
        case 2:
            rtIcon = R.drawable.icon_sendcall;
            break;
        case 3:
            rtIcon = R.drawable.icon_misscall;
            break;
        case 13:
            rtIcon = R.drawable.icon_recvmsg;
            break;
        case 14:
            rtIcon = R.drawable.icon_sendmsg;
            break;
        }
        return rtIcon;
    }

    // millisecond -> 월일 시분 문자열 변환 처리
    private String getDateNm(long dt) {
        Date date;
        Time time;
        String[] dateAr;
        String[] timeAr;
        StringBuffer buffer = new StringBuffer();

        try {
            // java.sql.Date and Time print in the default time zone as yyyy-mm-dd and hh:mm:ss.
            // Splitting gives month at dateAr[1], day at dateAr[2], hour at timeAr[0] and minute
            // at timeAr[1], which are joined with the localized unit strings. Any exception is
            // logged and the part built so far is returned, which can be an empty string.
            date = new Date(dt);
            time = new Time(dt);
            dateAr = date.toString().split("-");
            timeAr = time.toString().split(":");
            buffer.append(dateAr[1]).append(getString(R.string.month)).append(dateAr[2]).append(getString(R.string.day));
            buffer.append(" ").append(timeAr[0]).append(getString(R.string.hour)).append(timeAr[1])
                    .append(getString(R.string.min));
        } catch (Exception e) {
            CommonUtil.print(e);
        }
        return buffer.toString();
    }

    // SQL 문자열 리터럴용 작은따옴표 이스케이프
    private static String escapeSql(String value) {
        // String.valueOf turns a null into the text "null" rather than throwing. Each single quote
        // is doubled so the value stays inside its SQL literal; for example, a'b becomes a''b.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 최근 착,발신 내역 VO 클래스
     * 
     * 
     */
    private class CallLogVO {
        /**
         * startDate, callerNo and calledNo together identify a call. They are the key used both to
         * delete it and to find its recordings.
         */
        protected long startDate;
        protected long duration;
        protected int callType;
        protected String destNo;
        protected String destNm;
        protected String callerNo;
        protected String calledNo;
        protected int recCnt;

        private CallLogVO(long startDate, long connDate, long endDate, long duration, int callType, String destNo,
                String destNm, String callerNo, String calledNo, String sendFlag, int recCnt) {
            this.startDate = startDate;
            this.duration = duration;
            this.callType = callType;
            this.destNo = destNo;
            this.destNm = destNm;
            this.callerNo = callerNo;
            this.calledNo = calledNo;
            this.recCnt = recCnt;
        }
    }

    /**
     * One recording row: the start time shown in the list and the file path the play button opens.
     */
    private class CallRecVO {
        protected long startDate;
        protected String filePath;

        private CallRecVO(long startDate, String filePath) {
            this.startDate = startDate;
            this.filePath = filePath;
        }
    }
}
