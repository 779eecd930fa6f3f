/*
 * Shifts dates by a shelf life or overdue period in days, months or years, using a Calendar in the
 * JVM default time zone.
 */
package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 保质期日期计算：单位 day 天、month 月、year 年（其他按天）
 */
public class ShelfLifeDateUtil {

    /**
     * 到期日计算方式 2：生产日期+保质期上个月的最后一天
     */
    private static final String CAL_LAST_DAY_OF_PREVIOUS_MONTH = "2";

    /**
     * 由日期加保质期（负数即由到期日期倒推生产日期）计算日期
     *
     * @param shelflifeUnit 保质期单位
     * @param shelflife 保质期
     * @param date 生产日期或到期日期
     * @param calculationForEndDate 到期日计算方式
     */
    public static Date shelflifeDateCal(String shelflifeUnit, int shelflife, Date date, String calculationForEndDate) {
        Calendar calendar = add(shelflifeUnit, shelflife, date);
        // Mode '2' moves to the last day of the month before the computed date: a result on the
        // 15th of month M becomes the last day of month M−1, keeping the time of day.
        if (CAL_LAST_DAY_OF_PREVIOUS_MONTH.equals(calculationForEndDate)) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar.getTime();
    }

    /**
     * 逾期日期：到期日期减去逾期期限（提前期单位）
     */
    public static Date getDateOfOverdue(String leadTimeUnit, int dateOfOverdue, Date expiryDate) {
        // Negates the period so the result lies before the expiry date, for example 10 days
        // earlier. An unknown unit counts as days.
        return add(leadTimeUnit, -dateOfOverdue, expiryDate).getTime();
    }

    private static Calendar add(String unit, int amount, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add clamps the day, so adding one month to the 31st gives the last day of a
        // 30-day month.
        if ("year".equals(unit)) {
            calendar.add(Calendar.YEAR, amount);
        } else if ("month".equals(unit)) {
            calendar.add(Calendar.MONTH, amount);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, amount);
        }
        return calendar;
    }
}
