/*
 * Declares the Dagger graph that builds the app's data-layer tasks and query objects from
 * AppModule, NetModule and DataTasksModule, and exposes each one as a read-only property for
 * callers to pull from. The Retrofit that most tasks take is not bound in either AppModule or
 * DataTasksModule, so it has to come from NetModule. Bindings marked @Singleton are built once per
 * component instance, and the rest are built anew on each read.
 */
package com.rennonor.SchoolDiary.dependencies.components

import com.rennonor.SchoolDiary.MigrationTask
import com.rennonor.SchoolDiary.datalayer.DaycareQueries
import com.rennonor.SchoolDiary.datalayer.MediaQueries
import com.rennonor.SchoolDiary.datalayer.StoreQueries
import com.rennonor.SchoolDiary.dependencies.modules.AppModule
import com.rennonor.SchoolDiary.dependencies.modules.DataTasksModule
import com.rennonor.SchoolDiary.dependencies.modules.NetModule
import com.rennonor.SchoolDiary.tasks.ChildRouteAlert
import com.rennonor.SchoolDiary.tasks.ChildrenServiceTask
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.tasks.GGrowthTask
import com.rennonor.SchoolDiary.tasks.IAttendanceServiceTask
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.tasks.IExternalLinksTask
import com.rennonor.SchoolDiary.tasks.IImmunizationTask
import com.rennonor.SchoolDiary.tasks.IIncidentReportingTask
import com.rennonor.SchoolDiary.tasks.IObservationsTaskKt
import com.rennonor.SchoolDiary.tasks.IPaymentGatewayTask
import com.rennonor.SchoolDiary.tasks.IPaymentHistoryTask
import com.rennonor.SchoolDiary.tasks.IProfileDetailsTask
import com.rennonor.SchoolDiary.tasks.IQuestionnairesTask
import com.rennonor.SchoolDiary.tasks.ITrackerTask
import com.rennonor.SchoolDiary.tasks.IVideoUploadTask
import com.rennonor.SchoolDiary.tasks.IVirtualClassroomsTask
import com.rennonor.SchoolDiary.tasks.LoginTask
import com.rennonor.SchoolDiary.tasks.UserVariantsTask

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, NetModule::class, DataTasksModule::class])
interface DataTasksComponent {

    @get:Singleton
    val migrationTask: MigrationTask

    val trackerTask: ITrackerTask

    val paymentGatewayTask: IPaymentGatewayTask

    /**
     * This task is built with the same DaycareQueries and MediaQueries instances that the
     * mediaQueries and daycareQueries properties return.
     */
    val daycareTask: DaycareTask

    val childrenServiceTask: ChildrenServiceTask

    val mediaQueries: MediaQueries

    val daycareQueries: DaycareQueries

    /**
     * Its provider is unscoped, so each read returns a new task.
     */
    val attendanceServiceTask: IAttendanceServiceTask

    /**
     * The same StoreQueries instance that the ecommerce store task was built with.
     */
    val storeQueries: StoreQueries

    val observationsTaskKt: IObservationsTaskKt

    val ecommerceStoreTask: IEcommerceStoreTask

    val immunizationTask: IImmunizationTask

    val growthTask: GGrowthTask

    val externalLinksTask: IExternalLinksTask

    /**
     * Also unscoped, so this task is not shared between reads.
     */
    val userVariantsTask: UserVariantsTask

    val videoUploadTask: IVideoUploadTask

    val childRouteServiceTask: ChildRouteAlert

    val questionnairesTask: IQuestionnairesTask

    val incidenceReportingTask: IIncidentReportingTask

    val virtualClassroomsTask: IVirtualClassroomsTask

    val paymentHistoryTask: IPaymentHistoryTask

    val profileDetailsTask: IProfileDetailsTask

    val loginTask: LoginTask
}
