package seltato;

import java.util.ArrayList;

import welroren.bo.SchedulePeriod;

/** The running periods of one schedule, as they are saved and handed to its thread. */
public class SchedulePeriodList extends ArrayList<SchedulePeriod>
{
	private static final long serialVersionUID = 1L;
}
