/*
 * Supplies Dagger with the concrete task and query classes behind the interfaces the component
 * exposes. Most tasks take only the Retrofit client from elsewhere in the graph. The daycare,
 * ecommerce, incident and profile tasks are built on query objects bound in this module, so those
 * queries are singletons shared with the tasks that use them. Dagger matches bindings by return
 * type, not by method name, and each @Singleton provider runs at most once per component.
 */
package com.rennonor.SchoolDiary.dependencies.modules

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.datalayer.DaycareQueries
import com.rennonor.SchoolDiary.datalayer.IncidentReportQueries
import com.rennonor.SchoolDiary.datalayer.MediaQueries
import com.rennonor.SchoolDiary.datalayer.StoreQueries
import com.rennonor.SchoolDiary.datalayer.WallQueries
import com.rennonor.SchoolDiary.tasks.AttendanceServiceTask
import com.rennonor.SchoolDiary.tasks.ChildRouteAlert
import com.rennonor.SchoolDiary.tasks.ChildRouteAlertTask
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.tasks.EcommerceStoreTask
import com.rennonor.SchoolDiary.tasks.ExternalLinksTask
import com.rennonor.SchoolDiary.tasks.GGrowthTask
import com.rennonor.SchoolDiary.tasks.GrowthTask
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
import com.rennonor.SchoolDiary.tasks.ImmunizationTask
import com.rennonor.SchoolDiary.tasks.IncidentReportingTask
import com.rennonor.SchoolDiary.tasks.ObservationsTaskKt
import com.rennonor.SchoolDiary.tasks.PaymentGatewayTask
import com.rennonor.SchoolDiary.tasks.PaymentHistoryTask
import com.rennonor.SchoolDiary.tasks.ProfileDetailsTask
import com.rennonor.SchoolDiary.tasks.QuestionnairesTask
import com.rennonor.SchoolDiary.tasks.TrackerTask
import com.rennonor.SchoolDiary.tasks.UserVariantsTask
import com.rennonor.SchoolDiary.tasks.VideoUploadTask
import com.rennonor.SchoolDiary.tasks.VirtualClassroomsTask

import dagger.Module
import dagger.Provides

import java.lang.ref.WeakReference

import javax.inject.Singleton

import retrofit2.Retrofit

/**
 * The module has no constructor arguments, so Dagger can create it itself when the component
 * builder is not given one.
 */
@Module
class DataTasksModule {

    /**
     * Each Retrofit parameter in this module is resolved by Dagger from another module of the
     * component, since none is provided here.
     */
    @Provides
    @Singleton
    fun provideTrackerTask(retrofit: Retrofit): ITrackerTask {
        return TrackerTask(retrofit)
    }

    /**
     * MediaQueries and DaycareQueries take no arguments and are scoped, so provideDaycareTask gets
     * the same instances the component exposes.
     */
    @Provides
    @Singleton
    fun provideMediaQueries(): MediaQueries {
        return MediaQueries()
    }

    @Provides
    @Singleton
    fun providePaymentGateway(retrofit: Retrofit): IPaymentGatewayTask {
        return PaymentGatewayTask(retrofit)
    }

    @Provides
    @Singleton
    fun provideDaycareQueries(): DaycareQueries {
        return DaycareQueries()
    }

    @Provides
    @Singleton
    fun provideDaycareTask(daycareQueries: DaycareQueries, mediaQueries: MediaQueries,
                           retrofit: Retrofit): DaycareTask {
        return DaycareTask(daycareQueries, mediaQueries, retrofit)
    }

    /**
     * Not scoped, so every injection builds a new task, which holds the application context only
     * through a WeakReference.
     */
    @Provides
    fun provideAttendanceServiceTask(application: AppRennonor, retrofit: Retrofit): IAttendanceServiceTask {
        return AttendanceServiceTask(WeakReference(application.applicationContext), retrofit)
    }

    @Provides
    @Singleton
    fun provideStoreQueries(): StoreQueries {
        return StoreQueries()
    }

    @Provides
    @Singleton
    fun provideObservationsTaskKt(retrofit: Retrofit): IObservationsTaskKt {
        return ObservationsTaskKt(retrofit)
    }

    @Provides
    @Singleton
    fun provideEcommerceStoreTask(storeQueries: StoreQueries,
                                  retrofit: Retrofit): IEcommerceStoreTask {
        // Reuses the scoped StoreQueries, the same instance the component's storeQueries property
        // returns.
        return EcommerceStoreTask(storeQueries, retrofit)
    }

    @Provides
    @Singleton
    fun provideImmunizationsTaskKt(retrofit: Retrofit): IImmunizationTask {
        return ImmunizationTask(retrofit)
    }

    @Provides
    @Singleton
    fun provideExternalLinksTask(retrofit: Retrofit): IExternalLinksTask {
        return ExternalLinksTask(retrofit)
    }

    /**
     * Also unscoped, so each request gets a fresh UserVariantsTask.
     */
    @Provides
    fun provideUserVariantsTask(retrofit: Retrofit): UserVariantsTask {
        return UserVariantsTask(retrofit)
    }

    /**
     * The method name does not matter: this is the binding for GGrowthTask, implemented by
     * GrowthTask, and a second GGrowthTask provider would be a duplicate binding.
     */
    @Provides
    @Singleton
    fun provideMeasurementsTask(retrofit: Retrofit): GGrowthTask {
        return GrowthTask(retrofit)
    }

    @Provides
    @Singleton
    fun provideVideoUploadTask(retrofit: Retrofit): IVideoUploadTask {
        return VideoUploadTask(retrofit)
    }

    /**
     * Callers asking for ChildRouteAlert get a ChildRouteAlertTask.
     */
    @Provides
    @Singleton
    fun provideRouteAlertTask(retrofit: Retrofit): ChildRouteAlert {
        return ChildRouteAlertTask(retrofit)
    }

    @Provides
    @Singleton
    fun provideQuestionnairesTask(application: AppRennonor,
                                  retrofit: Retrofit): IQuestionnairesTask {

        // Unlike the attendance task, this one is given the application context directly, not
        // wrapped in a WeakReference.
        return QuestionnairesTask(application.applicationContext, retrofit)
    }

    /**
     * Bound only for the incident task below, since the component does not expose it.
     */
    @Provides
    @Singleton
    fun provideIncidenceReportQueries(): IncidentReportQueries {
        return IncidentReportQueries()
    }

    @Provides
    @Singleton
    fun provideIncidenceReportingTask(incidentQueries: IncidentReportQueries,
                                      retrofit: Retrofit): IIncidentReportingTask {
        return IncidentReportingTask(incidentQueries, retrofit)
    }

    @Provides
    @Singleton
    fun provideVirtualClassroomsTask(retrofit: Retrofit): IVirtualClassroomsTask {
        return VirtualClassroomsTask(retrofit)
    }

    @Provides
    @Singleton
    fun providePaymentHistoryTask(retrofit: Retrofit): IPaymentHistoryTask {
        return PaymentHistoryTask(retrofit)
    }

    /**
     * WallQueries is used here only to build ProfileDetailsTask, and the component does not expose
     * it.
     */
    @Provides
    @Singleton
    fun provideWallQueries(): WallQueries {
        return WallQueries()
    }

    @Provides
    @Singleton
    fun provideDetailsTask(wallQueries: WallQueries): IProfileDetailsTask {
        return ProfileDetailsTask(wallQueries)
    }
}
