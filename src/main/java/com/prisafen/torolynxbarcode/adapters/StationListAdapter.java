/*
 * Feeds a list view with every station of each decoder fetched with the filter "userList = 1", one
 * row per station showing group, satellite, station number, decoder address in hex and offset.
 * reload rebuilds the flat station list from the database and then reapplies the last chosen
 * order. sortBy sorts that same list in place with a chained comparator and calls
 * notifyDataSetChanged so the view redraws. getCount, getItem and getView all read the stations
 * list by position, so it must be filled before the view asks for rows. Rows reuse inflated views
 * through a holder kept in the view's tag.
 */
package com.prisafen.torolynxbarcode.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.Activities.ReviewDecoderActivity.SortOrder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StationListAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    /**
     * Stations from all fetched decoders. reload replaces it wholesale, sortBy reorders it in
     * place, and every adapter callback indexes into it.
     */
    List<Station> stations;
    /**
     * Remembered so reload can reapply the same order after refetching. It starts as ascending by
     * serial, then offset.
     */
    SortOrder sortOrder = SortOrder.SerialUp;


    /**
     * Caches the five text views of one row so a recycled row skips findViewById. It is stored as
     * that row view's tag.
     */
    private static class CellHolder
    {
        public TextView groupView;
        public TextView stationGroupView;
        public TextView stationView;
        public TextView serialView;
        public TextView offsetView;
    }

    public StationListAdapter(Context context, LayoutInflater inflater)
    {
        this.context = context;
        this.inflater = inflater;
        // Runs here so stations is non-null before the list view first calls getCount.
        reload();
    }

    @Override
    public int getCount()
    {
        return stations.size();
    }

    @Override
    public Object getItem(int position)
    {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so an id changes whenever the list is re-sorted or reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CellHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and gets a
        // holder. Otherwise the holder attached earlier comes back from the tag.
        if (convertView == null)
        {
            // Inflated with a null root, so layout_ attributes on the root element of cell_review
            // are not applied.
            convertView = inflater.inflate(R.layout.cell_review, null);
            holder = new CellHolder();

            holder.groupView = (TextView)convertView.findViewById(R.id.cell_review_group);
            holder.stationGroupView = (TextView)convertView.findViewById(R.id.cell_review_station_group);
            holder.stationView = (TextView)convertView.findViewById(R.id.cell_review_station);
            holder.serialView = (TextView)convertView.findViewById(R.id.cell_review_serial);
            holder.offsetView = (TextView)convertView.findViewById(R.id.cell_review_offset);

            convertView.setTag(holder);
        } else
        {
            holder = (CellHolder)convertView.getTag();
        }

        Station station = stations.get(position);

        // Every field is set on each call because a recycled row still shows the previous
        // station's values.
        holder.groupView.setText(String.valueOf(station.groupNum));
        holder.stationGroupView.setText(String.valueOf(station.satelliteNum));
        holder.stationView.setText(String.valueOf(station.stationNum));
        holder.serialView.setText(station.getDecoderAddressHex());
        holder.offsetView.setText(String.valueOf(station.decoderStationOffset));

        return convertView;
    }

    public void reload()
    {
        // Stations of the matching decoders are appended in fetch order; their final order comes
        // from sortBy.
        List<Decoder> decoders = new Decoder().fetchAll("userList = 1");

        stations = new ArrayList<>();

        for(Decoder decoder : decoders)
        {
            stations.addAll(decoder.getStations());
        }

        // Reapplies the stored order. sortBy also calls notifyDataSetChanged, so a reload
        // refreshes the view.
        sortBy(sortOrder);
    }

    /**
     * Each order chains comparators, with later keys breaking ties of earlier ones. The Down
     * variants negate the whole chain, so the tie-breakers also run descending. For example, with
     * stations (group 1, satellite 2) and (group 1, satellite 1), GroupUp finds the groups equal
     * and puts satellite 1 first, while GroupDown puts satellite 2 first.
     */
    public void sortBy(SortOrder order)
    {
        sortOrder = order;

        // A SortOrder value without a case here leaves the list in its current order, but the view
        // is still notified.
        switch (sortOrder)
        {
            case GroupUp:
                Collections.sort(stations, StationComparator.chain(
                        StationComparator.GROUP_SORT,
                        StationComparator.SATELLITE_SORT,
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                ));
                break;

            case GroupDown:
                Collections.sort(stations, StationComparator.reversed(StationComparator.chain(
                        StationComparator.GROUP_SORT,
                        StationComparator.SATELLITE_SORT,
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                )));
                break;

            case SatelliteUp:
                Collections.sort(stations, StationComparator.chain(
                        StationComparator.SATELLITE_SORT,
                        StationComparator.GROUP_SORT,
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                ));
                break;

            case SatelliteDown:
                Collections.sort(stations, StationComparator.reversed(StationComparator.chain(
                        StationComparator.SATELLITE_SORT,
                        StationComparator.GROUP_SORT,
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                )));
                break;

            // Equal station numbers fall through to group, satellite, serial and then offset.
            case StationUp:
                Collections.sort(stations, StationComparator.chain(
                        StationComparator.STATION_SORT,
                        StationComparator.GROUP_SORT,
                        StationComparator.SATELLITE_SORT,
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                ));
                break;

            case StationDown:
                Collections.sort(stations, StationComparator.reversed(StationComparator.chain(
                        StationComparator.STATION_SORT,
                        StationComparator.GROUP_SORT,
                        StationComparator.SATELLITE_SORT,
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                )));
                break;

            // Serial order ignores group, satellite and station numbers; stations with the same
            // address are ordered by offset.
            case SerialUp:
                Collections.sort(stations, StationComparator.chain(
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                ));
                break;

            case SerialDown:
                Collections.sort(stations, StationComparator.reversed(StationComparator.chain(
                        StationComparator.SERIAL_SORT,
                        StationComparator.OFFSET_SORT
                )));
                break;

            // Offset is the primary key here, and address only breaks ties between equal offsets.
            case OffsetUp:
                Collections.sort(stations, StationComparator.chain(
                        StationComparator.OFFSET_SORT,
                        StationComparator.SERIAL_SORT
                ));
                break;

            case OffsetDown:
                Collections.sort(stations, StationComparator.reversed(StationComparator.chain(
                        StationComparator.OFFSET_SORT,
                        StationComparator.SERIAL_SORT
                )));
                break;
        }

        // Needed so the attached list view redraws in the new order.
        this.notifyDataSetChanged();
    }

    /**
     * Each constant compares one station field in ascending order. sortBy never uses them alone,
     * only through chain and reversed.
     */
    enum StationComparator implements Comparator<Station>
    {
        GROUP_SORT {
            @Override
            public int compare(Station lhs, Station rhs) {
                // Integer.compareTo only compares and never subtracts, so large values cannot
                // overflow. For example, groups 3 and 5 give a negative result, which places 3
                // first.
                return Integer.valueOf(lhs.groupNum).compareTo(rhs.groupNum);
            }
        },

        SATELLITE_SORT {
            @Override
            public int compare(Station lhs, Station rhs) {
                return Integer.valueOf(lhs.satelliteNum).compareTo(rhs.satelliteNum);

            }
        },

        STATION_SORT {
            @Override
            public int compare(Station lhs, Station rhs) {
                return Integer.valueOf(lhs.stationNum).compareTo(rhs.stationNum);

            }
        },

        SERIAL_SORT {
            @Override
            public int compare(Station lhs, Station rhs) {
                // Addresses compare as text without regard to case, not as numbers. When lengths
                // differ, "FF" sorts after "100" because 'F' comes after '1'.
                return lhs.getDecoderAddressHex().compareToIgnoreCase(rhs.getDecoderAddressHex());
            }
        },

        OFFSET_SORT {
            @Override
            public int compare(Station lhs, Station rhs) {
                return Integer.valueOf(lhs.decoderStationOffset).compareTo(rhs.decoderStationOffset);
            }
        };

        public static Comparator<Station> reversed(final Comparator<Station> other) {
            return new Comparator<Station>() {
                @Override
                public int compare(Station lhs, Station rhs) {
                    // Flips the sign for every key in the wrapped comparator, so a result of 3
                    // becomes -3 and ascending turns into descending.
                    return other.compare(lhs, rhs) * -1;
                }

            };
        }

        // Uses the first comparator that does not report equality
        public static Comparator<Station> chain(final StationComparator... comparators) {
            return new Comparator<Station>() {
                @Override
                public int compare(Station lhs, Station rhs) {
                    // Keys are tried in argument order. For example, with GROUP_SORT then
                    // SATELLITE_SORT, two stations with equal groups are decided by satellite.
                    for (StationComparator comparator : comparators) {
                        int result = comparator.compare(lhs, rhs);
                        if (result != 0) {
                            return result;
                        }
                    }
                    // Every key tied. Collections.sort is stable, so such stations keep their
                    // previous relative order.
                    return 0;
                }

            };
        }
    }
}
