package seltato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;
import welroren.bo.ScheduleLock;

/**
 * The schedules as a table: the server process and the list of its periods, which
 * {@link ScheduleCellRenderer} draws as a chart. A row is locked while a server holds a lock on
 * its schedule.
 */
public class ScheduleTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/** A schedule and whether a server holds its lock. */
	public static class ScheduleRow
	{
		private final Schedule schedule;
		private final Boolean locked;

		ScheduleRow(Schedule schedule, Boolean locked)
		{
			this.schedule = schedule;
			this.locked = locked;
		}

		public Boolean getLocked()
		{
			return locked;
		}
	}

	private final List<ScheduleRow> rows = new ArrayList<>();

	public ScheduleTableModel(List<Schedule> schedules, List<ScheduleLock> locks)
	{
		for (Schedule schedule : schedules)
		{
			boolean locked = false;
			for (ScheduleLock lock : locks)
				locked |= lock.getScheduleId() != null && lock.getScheduleId().equals(schedule.getScheduleId());
			rows.add(new ScheduleRow(schedule, locked));
		}
	}

	public ScheduleRow getRowData(int row)
	{
		return rows.get(row);
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public int getColumnCount()
	{
		return 2;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Schedule schedule = rows.get(rowIndex).schedule;
		if (columnIndex == 0)
			return schedule.getServerProcess();
		SchedulePeriod[] periods = schedule.getPeriods();
		return new ArrayList<>(periods == null ? List.of() : Arrays.asList(periods));
	}
}
