/*
 * Builds every DataTasksComponent member from three modules. The app value comes from AppModule,
 * and one Retrofit from NetModule is shared by every network task. All other members come from
 * DataTasksModule. Most members are lazy, so each is created on first read and reused.
 * attendanceServiceTask, userVariantsTask and loginTask are plain getters that create a new object
 * on every read. Query objects such as daycareQueries, mediaQueries and storeQueries are the same
 * instances the component exposes and the ones handed to the tasks that use them.
 */
package com.rennonor.SchoolDiary.dependencies.components

import com.rennonor.SchoolDiary.MigrationTask
import com.rennonor.SchoolDiary.dependencies.modules.AppModule
import com.rennonor.SchoolDiary.dependencies.modules.DataTasksModule
import com.rennonor.SchoolDiary.dependencies.modules.NetModule
import com.rennonor.SchoolDiary.tasks.ChildrenServiceTask
import com.rennonor.SchoolDiary.tasks.LoginTask

/**
 * Written by hand in place of the class Dagger's annotation processor generates (the build runs no
 * annotation processing). Scoped bindings are created once (lazy); unscoped ones on every read.
 */
class DaggerDataTasksComponent private constructor(
    appModule: AppModule,
    netModule: NetModule,
    private val module: DataTasksModule
) : DataTasksComponent {
    /**
     * Read once, at construction, so provideAppModule runs even if no task is ever used.
     */
    private val app = appModule.provideAppModule()
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still create a single
     * Retrofit.
     */
    private val retrofit by lazy {
        netModule.provideRetrofit(netModule.provideGson(), netModule.provideOkHttpClient(app))
    }
    /**
     * These two are private and only feed incidenceReportingTask and profileDetailsTask.
     */
    private val incidentReportQueries by lazy { module.provideIncidenceReportQueries() }
    private val wallQueries by lazy { module.provideWallQueries() }

    override val migrationTask by lazy { MigrationTask(app) }
    override val trackerTask by lazy { module.provideTrackerTask(retrofit) }
    override val paymentGatewayTask by lazy { module.providePaymentGateway(retrofit) }
    override val mediaQueries by lazy { module.provideMediaQueries() }
    override val daycareQueries by lazy { module.provideDaycareQueries() }
    /**
     * Receives the very daycareQueries and mediaQueries instances exposed above.
     */
    override val daycareTask by lazy { module.provideDaycareTask(daycareQueries, mediaQueries, retrofit) }
    override val childrenServiceTask by lazy { ChildrenServiceTask(retrofit) }
    /**
     * A getter, not lazy, so each read returns a new task, though all of them share the one
     * Retrofit.
     */
    override val attendanceServiceTask get() = module.provideAttendanceServiceTask(app, retrofit)
    override val storeQueries by lazy { module.provideStoreQueries() }
    override val observationsTaskKt by lazy { module.provideObservationsTaskKt(retrofit) }
    override val ecommerceStoreTask by lazy { module.provideEcommerceStoreTask(storeQueries, retrofit) }
    override val immunizationTask by lazy { module.provideImmunizationsTaskKt(retrofit) }
    override val growthTask by lazy { module.provideMeasurementsTask(retrofit) }
    override val externalLinksTask by lazy { module.provideExternalLinksTask(retrofit) }
    override val userVariantsTask get() = module.provideUserVariantsTask(retrofit)
    override val videoUploadTask by lazy { module.provideVideoUploadTask(retrofit) }
    override val childRouteServiceTask by lazy { module.provideRouteAlertTask(retrofit) }
    override val questionnairesTask by lazy { module.provideQuestionnairesTask(app, retrofit) }
    override val incidenceReportingTask by lazy {
        module.provideIncidenceReportingTask(incidentReportQueries, retrofit)
    }
    override val virtualClassroomsTask by lazy { module.provideVirtualClassroomsTask(retrofit) }
    override val paymentHistoryTask by lazy { module.providePaymentHistoryTask(retrofit) }
    override val profileDetailsTask by lazy { module.provideDetailsTask(wallQueries) }
    /**
     * Like attendanceServiceTask, each read creates a new LoginTask.
     */
    override val loginTask get() = LoginTask(retrofit)

    class Builder {
        private var appModule: AppModule? = null
        private var netModule: NetModule? = null
        private var dataTasksModule: DataTasksModule? = null

        fun appModule(module: AppModule) = apply { appModule = module }
        fun netModule(module: NetModule) = apply { netModule = module }
        fun dataTasksModule(module: DataTasksModule) = apply { dataTasksModule = module }
        // There are no defaults, and a module left unset makes !! throw NullPointerException here.
        fun build(): DataTasksComponent = DaggerDataTasksComponent(appModule!!, netModule!!, dataTasksModule!!)
    }

    companion object {
        /**
         * Lets Java callers write DaggerDataTasksComponent.builder() without going through
         * Companion.
         */
        @JvmStatic
        fun builder() = Builder()
    }
}
