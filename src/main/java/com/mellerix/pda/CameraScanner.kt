package com.mellerix.pda

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * The camera scanner (zxing-android-embedded). While it is open and the view model is neither busy
 * nor paused it starts a scan; each decoded text goes to receiveBarcode. A cancelled scan, and any
 * scan outside continuous mode, closes it; in continuous mode the next scan starts once the view
 * model un-pauses.
 */
@Composable
fun CameraScanner(vm: PdaViewModel, onClose: () -> Unit) {
    var scanning by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        scanning = false
        val text = result.contents
        if (text == null) {
            onClose()
        } else {
            vm.receiveBarcode(text)
            if (!vm.continuous) onClose()
        }
    }
    LaunchedEffect(scanning, vm.busy, vm.scanPaused) {
        if (!scanning && !vm.busy && !vm.scanPaused) {
            scanning = true
            launcher.launch(ScanOptions().setPrompt("将条码置于取景框内").setBeepEnabled(true).setOrientationLocked(false))
        }
    }
}
