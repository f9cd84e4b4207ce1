/*
 * Works out today's calendar status from the stored periods and settings: a status type with a day
 * count, an icon number, a next-period hint and a symptom tip, plus pregnancy weeks in pregnancy
 * mode. The constructor calls resetState, which restores defaults, reloads today's cell and then
 * runs computeStatus. computeStatus takes the periods before and after today and fills the fields
 * branch by branch, passing the tip to applyPeriodTip when today is past the current window. It
 * reads, and may load, the shared static AppSettings.periods list.
 */
package com.dralavia.periodcalendar.model_compat;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;

import java.util.ArrayList;

public class CalendarStatus{
		private BaseActivity activity;
        /**
         * Set by computeStatus. 2 puts the menses day number in detail, and 3 the days until a
         * start. 4 and 5 put the pregnancy-mode days left or over. 1 puts the days since the first
         * list entry's start plus its cycle length.
         */
        public int statusType=0;
        public int detail=0;
        public int cycleWeek=0;
        public int weekDay=0;
        public boolean showHint=false;
        public String hintText="";
        public Cell cell;
        public int symptomType=0;
        public String tipText="";
        /**
         * 0 with no periods and 3 in pregnancy mode. 2 is set for some negative-length periods, 4
         * near the menses end, otherwise 1; the branches below give the exact days.
         */
        public int statusIcon=1;
        public boolean highlighted=false;
        public String noteText="";
        public int level=1;
        
        public CalendarStatus(BaseActivity activity){
        	this.activity = activity;
			resetState();
        }
        /**
         * Defaults are restored before computeStatus because its branches set only some fields,
         * and the early return without a next period sets none.
         */
        public void resetState(){
			statusType = 0;
			detail = 0;
			cycleWeek = 0;
			weekDay = 0;
			showHint = false;
			hintText = "";
			symptomType = 0;
			statusIcon = 1;
			highlighted = false;
			level = 1;
			noteText = "";
			loadCell();
			computeStatus();
		}
        public void loadCell(){
            cell = AppSettings.DateUtils.getCell(activity, AppSettings.backupRepository,AppSettings.DateUtils.getToday());
        }
        public void computeStatus(){
			long todayTime = AppSettings.DateUtils.getToday();
			ArrayList<PeriodCompat> periodList = AppSettings.getPeriods();
			int count=periodList.size();
			if(count>0){
				// Loaded lazily here because later steps read AppSettings.periods directly.
				if(AppSettings.periods==null){
					AppSettings.periods = AppSettings.backupRepository.queryPeriods(activity,"uid="+AppSettings.getUserId(activity), "", true);
				}
				PeriodCompat period = AppSettings.DateUtils.findPeriodBefore(activity,todayTime);
				PeriodCompat nextPeriod = AppSettings.DateUtils.findPeriodAfter(activity,todayTime);
				// Returning here keeps the defaults and also skips the pregnancy-mode block at the
				// end.
				if(nextPeriod==null)return;
				if(period.getMenses_start()>periodList.get(0).getMenses_start()){
					PeriodCompat lastPeriod = periodList.get(0);
					long endTime=AppSettings.DateUtils.addDays(lastPeriod.getMenses_start(), lastPeriod.getPeriod_length());
					statusType=1;
					// With the first entry starting on day 1 and cycle 28, endTime is day 29, so
					// on day 31 detail is 2.
					detail=AppSettings.DateUtils.daysBetween(AppSettings.DateUtils.startOfDay(endTime), todayTime);
					statusIcon=1;
				}else{
					if(period.getSafeMensesLength(false)>=0){
						long endTime=AppSettings.DateUtils.addDays(period.getMenses_start(), period.getSafeMensesLength(true));
						endTime=AppSettings.DateUtils.startOfDay(endTime);
						statusIcon=1;
						if(todayTime>endTime){
							long startTime2=nextPeriod.getMenses_start();
							startTime2=AppSettings.DateUtils.startOfDay(startTime2);
							statusType=3;
							detail=AppSettings.DateUtils.daysBetween(todayTime, AppSettings.DateUtils.startOfDay(startTime2));
							// 172800000 ms is two days. With start day 1 and length 5, endTime is
							// day 6, which still counts as menses with icon 4, and days 7 and 8
							// get type 3 with icon 4.
							if(todayTime<=endTime+172800000){
								statusIcon=4;
							}
						}else{
							long startTime=AppSettings.DateUtils.startOfDay(period.getMenses_start());
							long d=AppSettings.DateUtils.daysBetween(startTime,todayTime)+1;
							statusType=2;
							detail=(int) d;
							if(todayTime==endTime){
								statusIcon=4;
							}
						}
					}else{
						// A negative length counts by its absolute value; today stays in the
						// menses only if this period starts together with the first entry of
						// AppSettings.periods.
						statusIcon=2;
						long endTime=AppSettings.DateUtils.addDays(period.getMenses_start(), Math.abs(period.getSafeMensesLength(true)));
						endTime=AppSettings.DateUtils.startOfDay(endTime);
						long startTime=AppSettings.DateUtils.startOfDay(period.getMenses_start());
						long days=AppSettings.DateUtils.daysBetween(startTime,todayTime)+1;
						if(AppSettings.periods.get(0).getMenses_start()==period.getMenses_start()&&todayTime<=endTime){
							//还在月经周期中
							statusType=2;
							detail=(int) days;
						}else{
							// The length is negative here, so with length -5 the icon goes back to
							// 1 once days reaches 16.
							if(days+period.getSafeMensesLength(true)>=11)statusIcon=1;
							long startTime2=AppSettings.DateUtils.startOfDay(nextPeriod.getMenses_start());
							statusType=3;
							detail=AppSettings.DateUtils.daysBetween(todayTime,AppSettings.DateUtils.startOfDay(startTime2));
						}
					}
					{
						// Runs after the branches above and overrides them: before the last list
						// entry's start, type 3 counts down to that start.
						long startTime=AppSettings.DateUtils.startOfDay(periodList.get(count-1).getMenses_start());
						if(todayTime<startTime){
							statusType=3;
							detail=AppSettings.DateUtils.daysBetween(todayTime,AppSettings.DateUtils.startOfDay(startTime));
						}
					}
				}
				if(!period.isPregnancy()){
					if(AppSettings.isHintEnabled(activity)){
						long startTime = AppSettings.DateUtils.startOfDay(nextPeriod.getMenses_start());
						showHint=true;
						hintText=AppSettings.DateUtils.formatDate(activity, startTime,activity.locale);
					}
					int delta = AppSettings.DateUtils.getOvulationOffset(activity, AppSettings.backupRepository, period);
					int absDelta = Math.abs(delta);
					int cycleSize = period.getPeriod_length();
					int estimateLength = cycleSize - absDelta;
					if(nextPeriod!=null&&AppSettings.isSymptomHintEnabled(activity)&&AppSettings.isHintEnabled(activity)){
						//显示症状提示
						if(cycleSize < 21){
							//周期过短 按下次周期提示
							applyPeriodTip(nextPeriod);
						}else if(estimateLength >= (Math.abs(period.getSafeMensesLength(true)) + 5 + 1)){
							//正常值 显示范围
							long endTime=AppSettings.DateUtils.addDays(period.getMenses_start(), estimateLength-5);
							// This is the normal window, where the estimate is at least menses
							// plus 6. With menses 5 and estimate 14 it runs from start plus 9 to
							// start plus 15. Before it, type 1 is dated start plus 9; start plus
							// 14 gives type 4 when the offset is positive; the rest give type 2.
							endTime=AppSettings.DateUtils.startOfDay(endTime);
							long endTime2=AppSettings.DateUtils.addDays(period.getMenses_start(), estimateLength+1);
							endTime2=AppSettings.DateUtils.startOfDay(endTime2);
							if(todayTime<endTime){
								//提示每天记录症状
								tipText=AppSettings.DateUtils.formatDate(activity,endTime,activity.locale);
								symptomType=1;
							}else if(todayTime<=endTime2){
								long lastday=AppSettings.DateUtils.addDays(period.getMenses_start(), estimateLength);
								lastday=AppSettings.DateUtils.startOfDay(lastday);
								if(todayTime==lastday && delta > 0){
									//今天是来潮日 继续写当前症状
									symptomType=4;
									tipText="";
								}else{
									//当天记录症状（省略说明文字）
									symptomType=2;
									tipText="";
								}
							}else{
								applyPeriodTip(nextPeriod);
							}
						}else if(estimateLength >= (Math.abs(period.getSafeMensesLength(true)) + 1)){
							//偏短情况显示提前值
							long endTime=AppSettings.DateUtils.addDays(period.getMenses_start(), estimateLength);
							// This is the short estimate, from menses plus 1 to menses plus 5.
							// With menses 5 and estimate 8, type 1 is dated start plus 6 before
							// that day. Start plus 8 gives type 4, and the other days through
							// start plus 9 give type 2.
							endTime=AppSettings.DateUtils.startOfDay(endTime);
							long endTime2=AppSettings.DateUtils.addDays(period.getMenses_start(), (Math.abs(period.getSafeMensesLength(true)) + 1));
							endTime2=AppSettings.DateUtils.startOfDay(endTime2);
							long endTime3=AppSettings.DateUtils.addDays(period.getMenses_start(), estimateLength+1);
							endTime3=AppSettings.DateUtils.startOfDay(endTime3);
							if(todayTime == endTime) {
								symptomType = 4;
								tipText = "";
							} else if(todayTime < endTime2) {
								//提示每天记录症状
								tipText=AppSettings.DateUtils.formatDate(activity,endTime2,activity.locale);
								symptomType=1;
							}else if(todayTime <= endTime3){
								symptomType=2;
								tipText="";
							}else{
								applyPeriodTip(nextPeriod);
							}
						}else{
							applyPeriodTip(nextPeriod);
						}
					}
				}
			}else{
				statusIcon=0;
			}
				// Pregnancy mode overwrites the icon, type and detail. For example, with cycle 28: 10
				// days in gives 17 left and type 4, and 30 days in gives 3 over and type 5.
				if(AppSettings.isPregnancyMode(activity)){
				if(AppSettings.periods.size()>0){
					statusIcon=3;
					int delta=AppSettings.DateUtils.daysBetween(AppSettings.periods.get(0).getMenses_start(), todayTime);
					int days=AppSettings.periods.get(0).getPeriod_length();
					if(delta<days){
						detail=days-delta-1;
						statusType=4;
					}else{
						detail=-1*(days-delta-1);
						statusType=5;
					}
					// The pregnancy date is a day offset from the first entry's start. Adding 1
					// makes that day week 0 day 1, and 20 days later gives 21, week 3 day 0.
					long pregnancyDate=AppSettings.DateUtils.addDays(AppSettings.periods.get(0).getMenses_start(), AppSettings.periods.get(0).getPregnancyDate());
					delta=AppSettings.DateUtils.daysBetween(pregnancyDate, todayTime)+1;
					cycleWeek=delta/7;
					weekDay=delta-cycleWeek*7;
				}
			}
		}
		/**
		 * Sets the tip from the next period's own window. A negative offset changes nothing, and a
		 * cycle under 21 gives type 3 with no text. Otherwise type 1 is dated start plus estimate
		 * minus 5, or start plus menses plus 1 for a short estimate, with no change below that.
		 */
		private void applyPeriodTip(PeriodCompat nextPeriod) {
			int delta=AppSettings.DateUtils.getOvulationOffset(activity, AppSettings.backupRepository, nextPeriod);
			if(delta < 0){
				return;
			}
			int estimateLength = nextPeriod.getPeriod_length() - delta;
			if(nextPeriod.getPeriod_length() >= 21){
				if(estimateLength >= (Math.abs(nextPeriod.getSafeMensesLength(true)) + 5 + 1)){
					//当月无法确定 显示来潮日
					long last=AppSettings.DateUtils.addDays(nextPeriod.getMenses_start(), estimateLength-5);
					last=AppSettings.DateUtils.startOfDay(last);
					tipText=AppSettings.DateUtils.formatDate(activity,last,activity.locale);
					symptomType=1;
				}else if(estimateLength >= (Math.abs(nextPeriod.getSafeMensesLength(true)) + 1)){
					long last=AppSettings.DateUtils.addDays(nextPeriod.getMenses_start(), (Math.abs(nextPeriod.getSafeMensesLength(true)) + 1));
					last=AppSettings.DateUtils.startOfDay(last);
					tipText=AppSettings.DateUtils.formatDate(activity,last, activity.locale);
					symptomType=1;
				}
			}else{
				//已经无需显示
				symptomType=3;
				tipText="";
			}
		}
};
