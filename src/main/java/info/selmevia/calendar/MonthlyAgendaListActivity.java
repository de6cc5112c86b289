package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthlyAgendaListActivity extends AppCompatActivity {
    private ListView listView;
    private Context context;
    private MonthlyAgendaAdapter adapter;
    List<AgendaMonth> agendaItems = new ArrayList<AgendaMonth>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_monthly_agenda);

        listView = (ListView)findViewById(R.id.lvMonthagenda);

        // Twelve months starting six before the current one. For current March 2024 this gives
        // September 2023 through August 2024. Calendar.add rolls the year over.
        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.MONTH, -6);
        for (int i=0; i!=12;i++) {
            AgendaMonth monthAgenda = new AgendaMonth();
            // Stored 1-based, unlike Calendar.MONTH.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);

            monthAgenda.month = month;
            monthAgenda.year = year;
            new ArrayList<>();

            agendaItems.add(monthAgenda);

            calendar.add(Calendar.MONTH, 1);
        }

        listView = (ListView)findViewById(R.id.lvMonthagenda);

        adapter = new MonthlyAgendaAdapter(this, context, R.layout.monthly_agenda_list_row);

        listView.setAdapter(adapter);
    }
}
