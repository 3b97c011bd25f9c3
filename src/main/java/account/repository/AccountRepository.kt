/*
 * Sits between the UI layer and two data sources: a local store (`localSource`) and a remote API
 * (`remoteSource`). Most public methods wrap a remote or local call in `Observable.create` with
 * `subscribeOn(Schedulers.io())`, so the inner subscription starts on an IO thread when the caller
 * subscribes. Remote results such as device lists, check apps, account data, referrers, images,
 * passwords and user level are written to the local store before or while they are forwarded. Each
 * wrapper emits at most one value and then completes, or passes the error on. The single instance
 * comes from `create`, which keeps the sources given on its first call.
 */
package account.repository

import app.api.AccountApi
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import app.util.AppLauncher
import app.util.jsonObjectIterator
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.exception.UseCaseException

/**
 * The constructor is private, so instances are obtained only through the companion `create`.
 */
class AccountRepository private constructor(private val localSource: app.repository.AccountRepository,
                                            private val remoteSource: AccountApi) {

    fun saveCheckApps(checkApps: String?) {
        localSource.storeNeedCheckApps(checkApps)
    }
    fun saveUserToken(userToken: String?) {
        localSource.removeImgResource(userToken)
    }

    /**
     * When `syncRemote` is set, the list comes from the API and is cached locally; otherwise only
     * the local copy is read. Either way the caller gets one response followed by completion.
     */
    fun getDeviceList(requestValue: RequestValue): Observable<DeviceListResponse> =
        Observable.create<DeviceListResponse> { e ->
            if (requestValue.syncRemote) {
                syncDeviceList(requestValue, e)
            } else {
                localSource.getDeviceList(requestValue)
                        .subscribe({ response ->
                            e.onNext(response)
                            e.onComplete()
                        }, { e.onError(it); e.onComplete() })
            }
        }.subscribeOn(Schedulers.io())

    /**
     * The device list is stored as its `toString()` form before the response is emitted, so a
     * later local read sees the newest remote list.
     */
    private fun syncDeviceList(value: RequestValue, emitter: ObservableEmitter<DeviceListResponse>) {
        remoteSource.queryAccountDeviceList(value).subscribe(
                { response ->
                    val deviceList = response.deviceList.toString()
                    localSource.saveDeviceList(deviceList)
                    emitter.onNext(response)
                    emitter.onComplete()
                }, {
            emitter.onError(it)
            emitter.onComplete()
        })
    }

    /**
     * Returns null when no check-apps list has been stored, and an empty array when none of the
     * listed packages are installed. For example, with the stored list
     * `[{app:"A",package:"p1"},{app:"B",package:"p2"}]` and only p1 installed, the result is
     * `["A"]`.
     */
    fun buildDeviceAppList(): JSONArray? {
        val checkAppsList=localSource.getCheckAppsList() ?: return null
        val response = JSONArray()
        val iterator: Iterator<JSONObject> = checkAppsList.jsonObjectIterator()
        while (iterator.hasNext()) {
            val tempJsonObject = iterator.next()
            // `optString` yields an empty string when a key is absent, so such an entry is looked
            // up with an empty package name.
            val appName = tempJsonObject.optString("app")
            val packageName = tempJsonObject.optString("package")
            val launchApp= AppLauncher
            // Only the display name goes into the result; the package name is used just for the
            // installed check.
            if (launchApp.isPackageInstalled(packageName)) {
                response.put(appName)
            }

        }
        return response
    }

    fun getImageContent(imgKey: String): String? {
        return localSource.getImgResource(imgKey)
    }
    fun saveImageContent(imgKey: String, content: String) {
        localSource.saveImgResource(imgKey, content)
    }

    /**
     * The image JSON is cached under the same key that `getImageContent` reads, before the result
     * is emitted.
     */
    fun queryImage(imageKey: String): Observable<JsonResponseValue> {
        return Observable.create<JsonResponseValue> { e ->
                remoteSource.loadRemoteDialogImgResources(imageKey)
                        .subscribe({
                            saveImageContent(imageKey,it.json.toString())
                            e.onNext(it)
                            e.onComplete()
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())
    }

    /**
     * `fromRemote` picks the route. Remote first attaches the installed-apps list to the request
     * and calls the API. Local reads the stored account and may still fall back to the API, as
     * handled in `syncDeviceRecords`.
     */
    fun getAccount(requestValue: AppsRequestValue): Observable<LoadAccountResponseValue> {
        return Observable.create<LoadAccountResponseValue> { e ->
                if (requestValue.fromRemote) {
                    // The list may be null when no check apps are stored; it is assigned to the
                    // request as is.
                    val checkAppsList = buildDeviceAppList();
                    requestValue.checkApps = checkAppsList;
                    loadAccount(requestValue, e);
                } else {
                    syncDeviceRecords(requestValue, e);
                }
            }.subscribeOn(Schedulers.io())
    }

    /**
     * The `check_apps` array from the login response is stored first. It is saved as null when
     * `responseMsg` or the array is missing. The account is then updated locally, and the result
     * is emitted only after that update succeeds, so subscribers never see a login whose account
     * was not saved.
     */
    fun loadAliasInfo(alias: String, aliasPasswd: Int): Observable<LoginResponseValue> {
        return Observable.create<LoginResponseValue> { e ->
                remoteSource.login(alias, aliasPasswd)
                        .subscribe({ res ->
                            saveCheckApps(res.responseMsg?.optJSONArray("check_apps")?.toString())
                            localSource.updateAccount(res.responseMsg.toString()).subscribe({
                                e.onNext(res)
                                e.onComplete()
                            }, {
                                e.onError(it)
                                e.onComplete()
                            })
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())
    }

    /**
     * Shared by both routes of `getAccount`: called directly on the remote route, and as the
     * fallback from `syncDeviceRecords`. It caches check apps and the account, then emits the
     * remote response.
     */
    private fun loadAccount(appsRequestValue: AppsRequestValue, emitter: ObservableEmitter<LoadAccountResponseValue>) {
        remoteSource.loadAccount(appsRequestValue)
                .subscribe({ response ->
                    val checkApps = response.userInfo.checkApps
                    if (checkApps != null) {
                        // Check apps are saved as Gson JSON here, while `loadAliasInfo` saves the
                        // `toString()` of a `JSONArray`.
                        saveCheckApps(Gson().toJson(checkApps))
                    }

                    // The local account update is subscribed to but not waited for. Emission below
                    // happens whatever that update's outcome.
                    localSource.updateAccount(response.responseMsg).subscribe({}, {}).let {  }

                    emitter.onNext(response)
                    emitter.onComplete()

                }, { emitter.onError(it);emitter.onComplete() } )
    }

    /**
     * With `isoutside` true the list is fetched remotely and saved, and it is emitted only after
     * the save completes. With false it is read from the local store alone.
     */
    fun getUserReferrerList(isoutside: Boolean) =
        Observable.create<JsonResponseValue> { e ->
            if (isoutside) {
                remoteSource.getUserReferrerList(isoutside)
                        .subscribe(
                                { res ->
                                    val referrer = res.json.toString()
                                    localSource.saveReferrerList(referrer).subscribe({
                                        e.onNext(res)
                                        e.onComplete()
                                    }, {
                                        e.onError(it)
                                        e.onComplete()
                                    })

                                }, {
                            e.onError(it)
                            e.onComplete()
                        })
            } else {
                localSource.loadReferrers(isoutside)
                        .subscribe({ res ->
                            e.onNext(res)
                            e.onComplete()
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }
        }.subscribeOn(Schedulers.io())

    /**
     * Emits the locally stored account when there is one. A `UseCaseException` with code -50
     * switches to the remote `loadAccount` with the same emitter, so the caller still receives a
     * single result. Any other error is passed on.
     */
    private fun syncDeviceRecords(appsRequestValue: AppsRequestValue, emitter: ObservableEmitter<LoadAccountResponseValue>) {
        localSource.getAccount(appsRequestValue)
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, {
                    if (it is UseCaseException) {
                        when (it.code) {
                            -50 ->
                                loadAccount(appsRequestValue, emitter)
                            else -> {
                                emitter.onError(it)
                                emitter.onComplete()
                            }
                        }
                    } else {
                        emitter.onError(it)
                        emitter.onComplete()
                    }
                })
    }

    fun verifyReferrerId(referrerId: String):Observable<VerifyReferrerIdResponseValue>{
        return Observable.create<VerifyReferrerIdResponseValue> { e->
                remoteSource.verifyReferrerId(referrerId)
                        .subscribe({ response ->
                            e.onNext(response)
                            e.onComplete()
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())

    }

    fun accountBindingDevice(loginName: String, loginPassword: String, channelEnum: Boolean): Observable<AccountNameValue> {
        return Observable.create<AccountNameValue> { e ->
                remoteSource.accountBindingDevice(loginName, loginPassword,channelEnum)
                        .subscribe({ response ->
                            e.onNext(response)
                            e.onComplete()
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())
    }

    /**
     * Despite its name, this sends a password update to the API and stores the returned password
     * locally. The response is emitted only after the local store completes.
     */
    fun queryAccountInfo(password: String?): Observable<UpdatePasswordResponseValue> {
        return Observable.create<UpdatePasswordResponseValue> { e ->
                remoteSource.updateUserPassword(password)
                        .subscribe({ response ->
                            localSource.setDevicePassword(response.password).subscribe(
                                    {
                                        e.onNext(response)
                                        e.onComplete()
                                    }, {
                                e.onError(it)
                                e.onComplete()
                            }
                            )
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())
    }

    /**
     * Passes registration straight to the remote source; nothing is cached locally.
     */
    fun authenticate(userName: String, password: String) =
                Observable.create<AccountNameValue> { e ->
                    remoteSource.accountRegister(userName, password)
                            .subscribe({ response ->
                                e.onNext(response)
                                e.onComplete()
                            }, {
                                e.onError(it)
                                e.onComplete()
                            })
                }.subscribeOn(Schedulers.io())

    fun observeAccountData(): Observable<UserFreeTrialResponse> {
        return Observable.create<UserFreeTrialResponse> { e ->
                remoteSource.refreshFreeTrialDate()
                        .doOnNext {
                            // Runs in `doOnNext`, so the level and expiry are stored before the
                            // subscriber below receives the response. A response without JSON is
                            // forwarded without any local write.
                            val responseJson = it.responseJson
                            if (responseJson != null) {
                                val accountLevel = responseJson.optString("level")
                                // `optLong` gives 0 when `edate` is missing, and `optString` gives
                                // an empty string for a missing `level`; these values are stored
                                // as they are.
                                val expirationDate = responseJson.optLong("edate")
                                val account = Account()
                                account.userCurrentLevel = accountLevel
                                localSource.updateUserLevel(accountLevel, expirationDate)
                            }
                        }
                        .subscribe({ response ->
                            e.onNext(response)
                            e.onComplete()
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())
    }

    fun uploadLog(doLogin: Boolean, logPath: String, headerParam: String): Observable<EmptyEvent> {
        return Observable.create<EmptyEvent> { e ->
                remoteSource.uploadLog(doLogin, logPath, headerParam)
                        .subscribe({ response ->
                            e.onNext(response)
                            e.onComplete()
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())
    }

    /**
     * Sends the removal to the API and replaces the cached device list with the one returned, so
     * local reads after this match the server's list.
     */
    fun removeDevice(userName: String, deviceId: String): Observable<DeviceListResponse> {
        return Observable.create<DeviceListResponse> { e ->
                remoteSource.removeDesignatedDevice(userName, deviceId)
                        .subscribe({ response ->
                            val deviceList = response.deviceList.toString()
                            localSource.saveDeviceList(deviceList)
                            e.onNext(response)
                            e.onComplete()
                        }, {
                            e.onError(it)
                            e.onComplete()
                        })
            }.subscribeOn(Schedulers.io())
    }

    /**
     * Holds the process-wide repository.
     */
    companion object {
        private var instance: AccountRepository? = null
        fun create(accountDataLocalSource: app.repository.AccountRepository,
                   accountDataRemoteSource: AccountApi): AccountRepository {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance. Arguments passed after the first successful call are ignored.
            if (instance == null) {
                synchronized(AccountRepository::class.java) {
                    if (instance == null) {
                        instance = AccountRepository(accountDataLocalSource, accountDataRemoteSource)
                    }
                }
            }
            // `instance` is non-null at this point, since it was either already set or assigned
            // inside the lock.
            return instance!!
        }
    }
}
