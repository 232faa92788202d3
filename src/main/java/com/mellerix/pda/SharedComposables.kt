/*
 * Holds the app's composable lambdas as fixed object properties, so callers pass the same
 * instances instead of building new lambdas at each call site. appContent looks up the current
 * ViewModelStoreOwner, builds PdaViewModel through it and hands it to PdaApp, and themedAppContent
 * wraps that in PdaTheme. The other properties are button and title contents. Most combine only a
 * Text, and two put a PdaIcon and a 6 dp spacer before the text.
 */
package com.mellerix.pda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

// Shared composable lambdas used by the main activity screens.
internal object SharedComposables {
    // App content: resolves the PdaViewModel from the current store owner and shows the app shell.
    val appContent: @Composable () -> Unit = {
        val owner = LocalViewModelStoreOwner.current
        if (owner == null) error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        val extras = if (owner is HasDefaultViewModelProviderFactory) {
            // The owner's default creation extras are passed to the view model factory. A null key
            // makes viewModel use its default per-class key, so the same owner returns the same
            // PdaViewModel on later recompositions.
            owner.defaultViewModelCreationExtras
        } else {
            // Owners without a default factory get no extras rather than failing.
            CreationExtras.Empty
        }

        val viewModel: PdaViewModel = viewModel(
            viewModelStoreOwner = owner,
            key = null,
            factory = null,
            extras = extras
        )
        PdaApp(viewModel)
    }

    /**
     * PdaTheme is applied outside appContent so the theme covers the whole shell, including the
     * view model lookup's content.
     */
    val themedAppContent: @Composable () -> Unit = {
        PdaTheme(appContent)
    }

    /**
     * The RowScope receiver matches the row-scoped content slot these labels are passed into, so
     * each slot's children are laid out in a row.
     */
    val refreshWorkLabel: @Composable RowScope.() -> Unit = {
        Text("刷新工单")
    }

    val previousPageLabel: @Composable RowScope.() -> Unit = {
        Text("上一页")
    }

    val nextPageLabel: @Composable RowScope.() -> Unit = {
        Text("下一页")
    }

    val refreshDetailLabel: @Composable RowScope.() -> Unit = {
        Text("刷新详情")
    }

    val refreshServicesLabel: @Composable RowScope.() -> Unit = {
        Text("刷新服务")
    }

    val completeServiceLabel: @Composable RowScope.() -> Unit = {
        Text("处理并完成")
    }

    /**
     * Icon, 6 dp gap, then text; saveOfflineLabel repeats this layout with a different icon.
     */
    val historyLabel: @Composable RowScope.() -> Unit = {
        PdaIcon("history")
        Spacer(Modifier.width(6.dp))
        Text("完成记录")
    }

    val continuousInboundLabel: @Composable RowScope.() -> Unit = {
        Text("手机连续扫码入库")
    }

    val skipWorkLabel: @Composable RowScope.() -> Unit = {
        Text("跳过本单")
    }

    val submitAndNextLabel: @Composable RowScope.() -> Unit = {
        Text("完成并打开下一单")
    }

    val saveOfflineLabel: @Composable RowScope.() -> Unit = {
        PdaIcon("sync")
        Spacer(Modifier.width(6.dp))
        Text("保存为待同步记录")
    }

    val submitLabel: @Composable RowScope.() -> Unit = {
        Text("提交")
    }

    val reviewLabel: @Composable RowScope.() -> Unit = {
        Text("返回检查")
    }

    val startScanLabel: @Composable RowScope.() -> Unit = {
        Text("开始扫码")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * This one has no RowScope receiver, so it fits a plain content slot rather than a row.
     */
    val continuousPromptTitle: @Composable () -> Unit = {
        Text("开启连续扫码入库？")
    }
}
