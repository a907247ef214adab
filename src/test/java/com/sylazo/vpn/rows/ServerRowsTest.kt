/*
 * Tests the stored-server rows on home and their menu. It also defines startHomeThroughSplash,
 * which ResumePromptsTest in this package uses too. home() runs the splash, stores a VMess server
 * in the beforeHome hook with a test delay of -1, and returns the MainActivity. The list therefore
 * holds the splash's own custom server and that VMess server. row() scrolls the RecyclerView to a
 * server's adapter position before it takes the view holder, because the list shows about one row
 * at a time. The selection and the raw configs are read and written through the MMKV stores MAIN
 * and SERVER_RAW.
 */
package com.sylazo.vpn.rows

import android.content.ClipboardManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.gms.ads.AdStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sylazo.vpn.Host
import com.sylazo.vpn.R
import com.sylazo.vpn.dto.EConfigType
import com.sylazo.vpn.ui.MainActivity
import com.sylazo.vpn.util.ServerRepository
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Runs the real splash against the backend (data file dataFile, or the stand-in's own) into the MainActivity it
 * starts; beforeHome runs between the two, when the splash has stored its server.
 */
internal fun startHomeThroughSplash(dataFile: String?, beforeHome: () -> Unit = {}): Pair<BackendServer, ActivityController<MainActivity>> {
    // Reset before the backend starts, so each caller gets a fresh splash run.
    Host.reset()
    AdStandIn.reset()
    // A null dataFile leaves the backend on its own data.
    val backend = Host.startBackend(dataFile)
    Host.allowNetwork()
    Host.grantVpnPermission()
    // The hand-off intent is ignored; beforeHome only needs the moment between the splash and
    // home.
    return backend to Host.openHome { beforeHome() }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class ServerRowsTest {
    private var backend: BackendServer? = null
    /**
     * Set inside home()'s beforeHome hook, so it may only be read after home() returns.
     */
    private lateinit var vmessGuid: String

    @Before
    fun setUp() {
        // Toasts are reset so getTextOfLatestToast reflects only this test's actions.
        ShadowToast.reset()
    }

    @After
    fun tearDown() {
        backend?.stop()
    }

    private fun home(): MainActivity {
        val (server, controller) = startHomeThroughSplash(null) {
            vmessGuid = storeServer(EConfigType.VMESS, "Stored vmess", VMESS_OUTBOUND)
            // A delay of -1 marks the stored server as failed; its row shows "-1ms" in the
            // delay_error color.
            ServerRepository.INSTANCE.updateTestDelay(vmessGuid, -1)
        }
        backend = server
        // Lets the list bind its rows before the tests look for them.
        Host.run(300)
        return controller.get()
    }

    /** The row of guid, scrolled into view (the list shows about one row at a time). */
    private fun row(main: MainActivity, guid: String): View {
        val list = main.findViewById<RecyclerView>(R.id.rvServers)
        val position = main.mainViewModel.indexOfServer(guid)
        list.scrollToPosition(position)
        Host.run(100)
        // The !! fails the test if the scroll did not bind a view holder at that position.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun textView(row: View, id: Int) = row.findViewById<TextView>(id)

    @Test
    fun rowsShowStoredServersAndSelectStoresIt() {
        val main = home()
        // The splash leaves its chosen server's guid under SELECTED_SERVER in the MAIN store.
        val splashGuid = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")!!
        val splashRow = row(main, splashGuid)
        assertEquals(ServerRepository.INSTANCE.getServerConfig(splashGuid)!!.remarks, textView(splashRow, R.id.remarks).text)
        val measured = ServerRepository.INSTANCE.getServerAffiliation(splashGuid)!!.testDelayMillis
        // The splash measured a positive delay, shown as its value plus "ms" in the delay_ok
        // color.
        assertTrue(measured > 0)
        assertEquals("${measured}ms", textView(splashRow, R.id.delay).text)
        assertEquals(ContextCompat.getColor(main, R.color.delay_ok), textView(splashRow, R.id.delay).currentTextColor)
        assertEquals("Custom", textView(splashRow, R.id.typeText).text)
        assertEquals("127.0.0.1 : 10001", textView(splashRow, R.id.addressText).text)

        val vmessRow = row(main, vmessGuid)
        assertEquals("Stored vmess", textView(vmessRow, R.id.remarks).text)
        assertEquals("-1ms", textView(vmessRow, R.id.delay).text)
        assertEquals(ContextCompat.getColor(main, R.color.delay_error), textView(vmessRow, R.id.delay).currentTextColor)
        assertEquals("vmess", textView(vmessRow, R.id.typeText).text)
        assertEquals("vm.example : 443", textView(vmessRow, R.id.addressText).text)

        // Selecting the VMess row moves SELECTED_SERVER to it and swaps the selected background
        // from the splash's row to this one.
        vmessRow.findViewById<View>(R.id.selectButton).performClick()
        assertEquals(vmessGuid, MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER"))
        // Calls row() again each time, since scrolling can rebind the views that an earlier lookup
        // returned.
        fun background(guid: String) = (row(main, guid).findViewById<View>(R.id.cardLayout).background as ColorDrawable).color
        assertEquals(ContextCompat.getColor(main, R.color.bg_selected_server), background(vmessGuid))
        assertEquals(ContextCompat.getColor(main, R.color.bg_server), background(splashGuid))
    }

    /**
     * The row menu: Share copies the link (for the app's own custom server, its scheme alone, under the label Share),
     * QR code shows it as a decodable QR, Apply reports success or failure.
     */
    @Test
    fun menuSharesShowsQrAndApplies() {
        val main = home()
        /** Picks entry index of the row's menu; returns the entry's label. */
        fun menu(index: Int, guid: String = vmessGuid): Any {
            row(main, guid).findViewById<View>(R.id.menuButton).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
            Host.run(100)
            return list.adapter.getItem(index)
        }
        fun copied() = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

        assertEquals("Share", menu(1, MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")!!))
        assertEquals("Done", ShadowToast.getTextOfLatestToast())
        assertEquals("custom://", copied())

        menu(1)
        assertEquals("Done", ShadowToast.getTextOfLatestToast())
        // The VMess link copied by Share is kept to compare with the text decoded from the QR
        // image.
        val link = copied()

        menu(0)
        val bitmap = (ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap
        assertNotNull(bitmap)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The bitmap's ARGB pixels are fed to ZXing, whose decoded text must equal the shared
        // link.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        menu(2)
        assertEquals("Done", ShadowToast.getTextOfLatestToast())
        // Overwriting the VMess server's raw config with text that does not parse makes the next
        // Apply report Failed.
        MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE).encode(vmessGuid, "not a config {")
        menu(2)
        assertEquals("Failed", ShadowToast.getTextOfLatestToast())
    }
}
