/*
 * Hosts one screen at a time in R.id.container and builds each new screen with the single
 * Transmitter created in onCreate. A broadcast receiver, registered for ACTION_RECEIVE for the
 * whole life of the activity, asks the shown screen whether it listens to the block of each
 * answer. The shown field is the only state shared between show(), the state restore in onCreate
 * and that receiver. Each menu choice builds a fresh screen, so a screen does not keep its state
 * between visits.
 */
package ru.dalbedor.dalbedor_c12;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ru.dalbedor.dalbedor_c12.Base.Fragment_Main;
import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.Receiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.DAC_fragments.Fragments_DAC_Settings;
import ru.dalbedor.dalbedor_c12.DSP_Fragments.FragmentEqualizer;
import ru.dalbedor.dalbedor_c12.DSP_Fragments.Fragment_Crossover;
import ru.dalbedor.dalbedor_c12.DSP_Fragments.Fragment_Delay;
import ru.dalbedor.dalbedor_c12.DSP_Fragments.Fragment_Istochniki;
import ru.dalbedor.dalbedor_c12.DSP_Fragments.Fragment_Out_Vol;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU.Fragment_Dfu;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.Fragment_DefaultSave;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.Fragment_KeyRes;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.Fragment_Power;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.Fragments_Encoder;
import ru.dalbedor.dalbedor_c12.STM32_Fragments.Fragments_STM32_Update;

public class MainActivity extends AppCompatActivity {
    /**
     * Broadcasts with this action are the ones the receiver gets.
     */
    public static final String ACTION_RECEIVE = "kg.serial.manager.receive";

    private Transmitter tr;
    /**
     * Set by show() and, after re-creation, from the fragment manager; read by the receiver.
     */
    private ClientFragment shown;

    // Hands each answer of the serial manager to the shown screen when it listens to that block
    private final Receiver receiver = new Receiver() {
        @Override
        public ClientFragment[] getFragmentById(int numBlock) {
            // With no screen shown, or one that ignores the block, the answer is handed to nobody.
            if (shown != null && shown.isListenThisBlock(numBlock)) {
                return new ClientFragment[]{shown};
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tr = new Transmitter(this);
        // Paired with the unregister in onDestroy.
        registerReceiver(receiver, new IntentFilter(ACTION_RECEIVE));
        // On re-creation the fragment manager has already restored the screen, so adding one here
        // would put a second screen in the container.
        if (savedInstanceState == null) {
            show(new Fragment_Main(tr));
        } else { // the system re-created the shown screen
            // Every screen show() places in the container is a ClientFragment, so the cast holds.
            shown = (ClientFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuMain:
                show(new Fragment_Main(tr));
                return true;
            case R.id.menuIstochniki:
                show(new Fragment_Istochniki(tr));
                return true;
            case R.id.menuOutVol:
                show(new Fragment_Out_Vol(tr));
                return true;
            case R.id.menuDelay:
                show(new Fragment_Delay(tr));
                return true;
            case R.id.menuCrossover:
                // The only screen that is built without the Transmitter.
                show(new Fragment_Crossover());
                return true;
            case R.id.menuEqualizer:
                show(new FragmentEqualizer(tr));
                return true;
            case R.id.menuDac:
                show(new Fragments_DAC_Settings(tr));
                return true;
            case R.id.menuPower:
                show(new Fragment_Power(tr));
                return true;
            case R.id.menuEncoder:
                show(new Fragments_Encoder(tr));
                return true;
            case R.id.menuKeyRes:
                show(new Fragment_KeyRes(tr));
                return true;
            case R.id.menuDefaultSave:
                show(new Fragment_DefaultSave(tr));
                return true;
            case R.id.menuUpdate:
                show(new Fragments_STM32_Update(tr));
                return true;
            case R.id.menuDfu:
                show(new Fragment_Dfu(tr));
                return true;
            default:
                // Items not handled here go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    private void show(ClientFragment fragment) {
        // Set before the commit, which is applied later on the main thread, so answers may be
        // routed to the new screen before its view exists.
        shown = fragment;
        // replace removes whatever screen the container held.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
