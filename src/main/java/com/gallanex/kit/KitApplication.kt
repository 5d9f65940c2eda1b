/*
 * Creates the four data stores once per process, right after attaching L10n, and hands them to any
 * context through the companion lookup on the application context.
 */
package com.gallanex.kit

import android.app.Application
import android.content.Context
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n

class KitApplication : Application() {
    lateinit var scheduleStore: ScheduleStore
        private set
    lateinit var ledgerStore: LedgerStore
        private set
    lateinit var diaryStore: DiaryStore
        private set
    lateinit var agendaStore: AgendaStore
        private set

    override fun onCreate() {
        super.onCreate()
        L10n.attach(this)
        scheduleStore = ScheduleStore(this)
        ledgerStore = LedgerStore(this)
        diaryStore = DiaryStore(this)
        agendaStore = AgendaStore(this)
    }

    companion object {
        /**
         * The cast throws ClassCastException when the application context is not a KitApplication.
         */
        fun stores(context: Context): KitApplication = context.applicationContext as KitApplication
    }
}
