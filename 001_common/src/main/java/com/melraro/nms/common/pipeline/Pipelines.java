/*
 * Holds shared pipeline constants: an object identifier string, six integer sensor type codes, six
 * matching "Pipeline."-prefixed key strings and a statistics scale; the private constructor keeps
 * the class from being instantiated.
 */
package com.melraro.nms.common.pipeline;

/**
 * This class contains constants required by pipelines.
 */
public class Pipelines {
    /**
     * Extends the telecontroller SYS_OID prefix "1.3.6.1.4.1.0" with ".2.1.1".
     */
    public static final String SYS_OID = "1.3.6.1.4.1.0.2.1.1";

    /**
     * Type codes run from 1 to 6 with no gaps and no zero, so each one is distinct.
     */
    public static final int TYPE_BATTERY_VOLTAGE_SENSOR = 1;
    public static final int TYPE_RTU_VOLTAGE_SENSOR = 2;
    public static final int TYPE_INPUT_CURRENT_SENSOR = 3;
    public static final int TYPE_OUTPUT_CURRENT_SENSOR = 4;
    public static final int TYPE_TEMPERATURE_SENSOR = 5;
    public static final int TYPE_SOLAR_PANEL_CURRENT_SENSOR = 6;

    public static final String KEY_BATTERY_VOLTAGE_SENSOR = "Pipeline.batteryVoltageSensor";
    public static final String KEY_RTU_VOLTAGE_SENSOR = "Pipeline.rtuVoltageSensor";
    public static final String KEY_INPUT_CURRENT_SENSOR = "Pipeline.inputCurrentSensor";
    public static final String KEY_OUTPUT_CURRENT_SENSOR = "Pipeline.outputCurrentSensor";
    public static final String KEY_TEMPERATURE_SENSOR = "Pipeline.temperatureSensor";
    public static final String KEY_SOLAR_PANEL_CURRENT_SENSOR = "Pipeline.solarPanelCurrentSensor";

    /**
     * Same value as the telecontroller STATS_SCALE.
     */
    public static final int STATS_SCALE = 1000;

    /**
     * Constructor.
     */
    private Pipelines() {
        // no instantiation allowed
    }
}
