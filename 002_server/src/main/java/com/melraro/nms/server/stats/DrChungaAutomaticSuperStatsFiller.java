/*
 * Fills gaps in stats series by adding linearly interpolated rows at 5-minute steps between
 * adjacent entries that share an owner and pass the validator. saveOurJobs walks each adjacent
 * pair and counts the missing points from times rounded down to 300000 ms. For each point it sets
 * the time, copies gauge values, and interpolates counters, using long arithmetic or BigInteger
 * arithmetic depending on the type of the maximum counter value, with wrap-around handling. The
 * rows come back as insertable descriptors in the first list of the returned pair. main runs
 * sample device, interface and QoS class series through it.
 */
package com.melraro.nms.server.stats;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.common.math.BigLinearInterpolation;
import com.melraro.nms.common.math.LinearInterpolation;
import com.melraro.nms.model.stats.StatsEntry;
import com.melraro.nms.model.stats.StatsProperty;
import com.melraro.nms.model.stats.ZzDeviceStatsEntry;
import com.melraro.nms.model.stats.ZzInterfaceStatsEntry;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrChungaAutomaticSuperStatsFiller {

    /**
     * 10 minutes, which is two 5-minute slots; a rounded gap of 300000 leaves no point to fill, so
     * such pairs are skipped.
     */
    private static final long TIME_THRESHOLD = 600000L;

    /**
     * Fills the gaps between consecutive stats entries of the same owner with linearly interpolated
     * entries, one every 5 minutes. Counter properties are interpolated taking counter wrap-around into account.
     */
    public static Pair<List<SqlInsertableRowDescriptor>, List<String>> saveOurJobs(final List<? extends StatsEntry> statsEntries, final Class<?> type, StatsFillerValidator validator, String tableName) {
        List<SqlInsertableRowDescriptor> descriptors = new ArrayList<SqlInsertableRowDescriptor>();
        List<String> deleteStatements = new ArrayList<String>(0);
        LinearInterpolation li = new LinearInterpolation();
        BigLinearInterpolation bli = new BigLinearInterpolation();
        // type must be an enum whose constants implement StatsProperty; for a non-enum class
        // getEnumConstants gives null, and the first gap to fill fails on its length.
        StatsProperty[] statsProperties = (StatsProperty[]) type.getEnumConstants();
        // Each entry is paired only with the one before it in list order, so series must be
        // grouped by owner and ordered by time; fewer than two entries yields no rows.
        for (int i = 1; i < statsEntries.size(); i++) {
            StatsEntry beginStatsEntry = statsEntries.get(i - 1);
            StatsEntry endStatsEntry = statsEntries.get(i);
            long begin = beginStatsEntry.getTime();
            long end = endStatsEntry.getTime();
            // Example: begin 310000 rounds to 300000 and end 1250000 rounds to 1200000, giving an
            // interval of 900000.
            long roundedBegin = begin - begin % 300000;
            long roundedEnd = end - end % 300000;
            long poolingInterval = roundedEnd - roundedBegin;
            boolean haveSameOwner = beginStatsEntry.hasSameOwner(endStatsEntry);

            if (poolingInterval >= TIME_THRESHOLD && haveSameOwner && validator.validate(beginStatsEntry, endStatsEntry)) {
                // With the 900000 example, 900000/300000 = 3, minus 1 gives 2 missing points.
                int missingPointCount = (int) Math.round(poolingInterval / 300000d) - 1;
                // The x endpoints are the unrounded times; they are set once per pair and shared
                // by every property, and only the y values change.
                li.x1(begin).x2(end);
                bli.x1(new BigDecimal(begin)).x2(new BigDecimal(end));
                for (int j = 1; j <= missingPointCount; j++) {
                    Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(statsProperties.length));
                    // Offsets start from the unrounded begin, so the points from the example fall
                    // at 610000 and 910000.
                    long time = begin + (300000L * j);
                    for (StatsProperty property : statsProperties) {
                        Object value = null;
                        // The property named "time" takes the generated timestamp rather than an
                        // interpolated value.
                        if ("time".equals(property.toString())) {
                            value = time;
                        } else {
                            Number y1 = (Number) ClassUtil.invokeMethod(beginStatsEntry, property.getGetter(), new Object[0]);
                            Number y2 = (Number) ClassUtil.invokeMethod(endStatsEntry, property.getGetter(), new Object[0]);
                            // Gauges are not interpolated: the begin value is used, or the end
                            // value when begin is null.
                            if (!property.isCounter()) {
                                value = y1 != null ? y1 : y2 != null ? y2 : null;
                            }
                            else if (y1 != null && y2 != null) {
                                // A per-entry maximum from the validator takes precedence over the
                                // property's default maximum.
                                Number mcv = validator.getMaxCounterValue(beginStatsEntry, property);
                                mcv = mcv != null ? mcv : property.getMaxCounterValue();
                                if (mcv instanceof Long) {
                                    long maxCounterValue = (Long)mcv;
                                    // counter wrapped around
                                    y2 = y1.longValue() > y2.longValue() ? Long.valueOf(maxCounterValue + y2.longValue()) : y2;
                                    li.y1(y1.doubleValue()).y2(y2.doubleValue());
                                    // The interpolated double is truncated to a long.
                                    long result = li.apply((double) time).longValue();
                                    // The modulo brings wrapped values back under the maximum; a
                                    // maximum of 0 skips it, which avoids division by zero.
                                    value = maxCounterValue != 0L ? result % maxCounterValue : result;
                                } else if (mcv instanceof BigInteger) {
                                    BigInteger maxCounterValue = (BigInteger)mcv;
                                    // When the maximum is a BigInteger, both getters must return
                                    // BigInteger or the casts throw.
                                    BigInteger by1 = (BigInteger) y1;
                                    BigInteger by2 = (BigInteger) y2;
                                    // counter wrapped around
                                    by2 = by1.compareTo(by2) > 0 ? maxCounterValue.add(by2) : by2;
                                    bli.y1(new BigDecimal(by1)).y2(new BigDecimal(by2));
                                    // toBigInteger drops the fractional part of the interpolated
                                    // value.
                                    BigInteger result = bli.apply(new BigDecimal(time)).toBigInteger();
                                    value = maxCounterValue.compareTo(BigInteger.valueOf(0L)) != 0 ? result.remainder(maxCounterValue) : result;
                                }
                            }
                        }
                        // Null values, such as a counter with a missing endpoint, leave their
                        // column out of the row.
                        if (value != null) {
                            properties.put(property.getColumnName(), value);
                        }
                    }
                    // Each missing point becomes one row for tableName.
                    descriptors.add(new SqlInsertableRowDescriptor(tableName, properties));
                }
            }
        }
        return Pair.of(descriptors, deleteStatements);
    }

    /**
     * Each sample pair is 3000000 ms apart, which is an exact multiple of 300000, so every pair
     * that is filled gets 9 points; the returned rows are discarded.
     */
    public static void main(String[] args) {
        List<StatsEntry> statsEntries = new ArrayList<StatsEntry>();
        long time = System.currentTimeMillis();
        long sysUpTime = time / 10;
        StatsFillerValidator validator = new StatsFillerValidator(null);
        ZzDeviceStatsEntry.Builder deviceStatsEntryBuilder = new ZzDeviceStatsEntry.Builder(1L, time).sysUpTime(sysUpTime);
        statsEntries.add(deviceStatsEntryBuilder.build());
        statsEntries.add(deviceStatsEntryBuilder.time(time + 3000000L).sysUpTime(Long.valueOf(sysUpTime + 300000L)).build());
        saveOurJobs(statsEntries, ZzDeviceStatsEntry.Prop.class, validator, null);
        statsEntries.clear();
        // inErrors falls from 4294966295 to 421, which exercises the wrap-around path, while
        // outOctets takes the BigInteger path. A second series built with other ids follows it, so
        // the pair that joins the two series goes through the owner check.
        ZzInterfaceStatsEntry.Builder interfaceStatsEntryBuilder = new ZzInterfaceStatsEntry.Builder(1L, 1L, time).inErrors(4294966295L).outOctets(BigInteger.valueOf(123456L));
        statsEntries.add(interfaceStatsEntryBuilder.build());
        statsEntries.add(interfaceStatsEntryBuilder.time(time + 3000000L).inErrors(Long.valueOf(421L)).outOctets(BigInteger.valueOf(654321L)).build());
        interfaceStatsEntryBuilder = new ZzInterfaceStatsEntry.Builder(1L, 2L, time).inErrors(4294966295L).outOctets(BigInteger.valueOf(123456L));
        statsEntries.add(interfaceStatsEntryBuilder.build());
        statsEntries.add(interfaceStatsEntryBuilder.time(time + 3000000L).inErrors(Long.valueOf(421L)).outOctets(BigInteger.valueOf(654321L)).build());
        saveOurJobs(statsEntries, ZzInterfaceStatsEntry.Prop.class, validator, null);
        statsEntries.clear();
        // inboundOctets only rises here, so the BigInteger path runs without wrap-around.
        ZzQosClassStatsEntry.Builder qosClassStatsEntryBuilder = new ZzQosClassStatsEntry.Builder(1L, 1L, 1L, time).inboundOctets(BigInteger.valueOf(123456L));
        statsEntries.add(qosClassStatsEntryBuilder.build());
        statsEntries.add(qosClassStatsEntryBuilder.time(time + 3000000L).inboundOctets(BigInteger.valueOf(654321L)).build());
        qosClassStatsEntryBuilder = new ZzQosClassStatsEntry.Builder(1L, 2L, 2L, time).inboundOctets(BigInteger.valueOf(123456L));
        statsEntries.add(qosClassStatsEntryBuilder.build());
        statsEntries.add(qosClassStatsEntryBuilder.time(time + 3000000L).inboundOctets(BigInteger.valueOf(654321L)).build());
        saveOurJobs(statsEntries, ZzQosClassStatsEntry.Prop.class, validator, null);
    }
}
