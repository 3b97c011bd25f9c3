/*
 * Coordinates account data between a remote source and a local store, exposing each operation as
 * an RxJava Observable that subscribes on the IO scheduler. Most methods share one shape:
 * Observable.create subscribes to a remote call, applies local side effects in doOnNext steps or
 * in a nested local subscription, then forwards the single response and completes through the
 * emitter. Some methods branch on a request flag between a remote path that writes back to local
 * storage and a purely local read. Installed-app filtering feeds the sync request, and a companion
 * object hands out one shared instance guarded by a lock.
 */
package app.account

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.account.api.AccountRemoteSource
import app.net.HeaderItem
import app.core.AppInstallChecker
import app.session.AppDataStore
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.DeviceAttrOperate
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.CheckApps

/**
 * Remote calls go through remoteSource and storage through localSource. Each public observable is
 * built with d and finished with I(Schedulers.io()).
 */
class AccountRepository(private val localSource: AppDataStore,private val remoteSource: AccountRemoteSource) {

    /**
    * 已登录时从远程获取并保存到本地，否则从本地读取
    */
    fun queryAccountObservable(
        hasLogged: Boolean, hasReferenceLog: Boolean
    ): Observable<ReferenceListResponseValue> {

        // The work starts only when a subscriber arrives, and runs on an IO thread because of
        // subscribeOn. With hasLogged true, the remote list is fetched and its referrerList text
        // is saved locally before the response is emitted. With false, only the local store
        // answers.
        return Observable.create<ReferenceListResponseValue> { emitter ->
            if (hasLogged) {

            // Both flags are forwarded to the remote call. Only its success path writes anything
            // locally.
            remoteSource.getUserReferrerList(hasLogged, hasReferenceLog)
                .subscribe({ response ->
                    val referrerList: String = response.referrerList.toString()
                    // The save is nested inside the remote success callback, so subscribers see
                    // the response only after the save succeeds, and a failed save surfaces as an
                    // error even though the remote call worked.
                    localSource.saveReferrerList(referrerList)
                        .subscribe({
                            emitter.onNext(response)
                            emitter.onComplete()
                        }, { e ->
                            emitter.onError(e)
                            emitter.onComplete()
                        })
                }, { throwable ->
                    emitter.onError(throwable)
                    emitter.onComplete()
                })
            } else {
                // The flags pass through unchanged, and the local store yields the same response
                // type as the remote path, so callers handle both branches alike.
                localSource.getReferenceList(hasLogged, hasReferenceLog)
                    .subscribe({ response ->
                        emitter.onNext(response)
                        emitter.onComplete()
                    }, { e ->
                        emitter.onError(e)
                        emitter.onComplete()
                    })
            }
        }.subscribeOn(Schedulers.io())
    }



    /**
     * 需要同步时从远程加载账户信息，否则读取本地账户信息
     */
    fun sendSyncRequest(requestValue: AccountUpdateRequest): Observable<*> {
        // Typed as Any so the remote and local loaders can share one emitter. Callers receive an
        // Observable<*> and must cast what it emits.
        return Observable.create<Any> { emitter ->
            if (requestValue.isSyncRequired) {
                // The installed-app names are attached to the request before the remote call. This
                // reads local storage synchronously on the IO thread.
                requestValue.checkApps = getApps()
                loadRemoteAccount(requestValue, emitter)
            } else {
                loadLocalAccount(requestValue, emitter)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Synchronous read of a cached image value by key, with no network access. It returns whatever
     * the local store holds, which may be null.
     */
    fun getImage(imgKey: String): String? {
        return localSource.getImgResource(imgKey)
    }

    /**
     * 获取远程图片资源并缓存到本地
     * @param imageKey
     */

    fun fetchImage(imageKey: String): Observable<JsonResponse> {
        return Observable.create<JsonResponse> { emitter ->
            remoteSource.loadRemoteDialogImage(imageKey)
                .subscribe({ response ->
                    val imgUrl = response.json.toString()
                    // Caching happens before onNext, so a subscriber reacting to the response can
                    // already read the same string back through getImage(imageKey).
                    saveImage(imageKey, imgUrl)
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io())
    }

     fun saveImage(imgKey: String, content: String) {
        localSource.storeImgResource(imgKey, content)
    }

    /**
     * 上传日志
     * @param logPath
     * @param headers
     */
     fun uploadLogs(
        hasZipFile: Boolean,
        logPath: String,
        headers: List<String>
    ): Observable<LogUploadResponse> {
        // Each header string is wrapped in a HeaderItem in the same order. Nothing is stored
        // locally and the remote response is forwarded unchanged.
        return Observable.create<LogUploadResponse> { emitter ->
            remoteSource.uploadLogs(hasZipFile, logPath, headers.map { HeaderItem(it) })
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * 根据别名获取账户信息，status 为 0、1、2 时更新本地账户及应用列表
     * @param alias
     */
     fun fetchAlias(alias: String): Observable<LoginResponseValue> {
        return Observable.create<LoginResponseValue> { emitter ->
            remoteSource.login(alias)
                .subscribe({ response ->
                    val account = Account.parseFromJson(response.responseMsg.toString())
                    // A null parse result or any status other than 0, 1 or 2 skips storage and
                    // still emits the response. For example, status 3 goes straight to the else
                    // branch.
                    if ((account != null && account.status == 0) ||
                        (account != null && account.status == 1) ||
                        (account != null && account.status == 2)) {
                        localSource.updateAccount(account)
                            .doOnNext {
                                // Check apps are stored after updateAccount emits, and only when
                                // the parsed account carries a non-null list. An absent list
                                // leaves the stored list as it was.
                                account.checkApps?.let { saveCheckApps(it) }
                            }
                            .subscribe({
                                emitter.onNext(response)
                                emitter.onComplete()
                            }, {
                                // A failed local update still delivers the remote response and
                                // completes, so this stream does not tell the caller whether local
                                // state changed.
                                emitter.onNext(response)
                                emitter.onComplete()
                            })
                    } else {
                        emitter.onNext(response)
                        emitter.onComplete()
                    }
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })

        }.subscribeOn(Schedulers.io())
    }

    /**
     * 远程检查时同步设备信息，否则读取本地设备信息
     */

     fun requestCheck(requestValue: QueryAccountDevicesRequestValue): Observable<QueryAccountDevicesResponseValue> {
        return Observable.create<QueryAccountDevicesResponseValue> { emitter ->
            if (requestValue.isRemoteCheck) {
                // The remote path hands this emitter to syncAccountDevices, which writes device
                // data, level and end date locally before emitting into it.
                syncAccountDevices(requestValue, emitter)
            } else {
                 localSource.getDeviceList(requestValue)
                    .subscribe({ response ->
                        emitter.onNext(response)
                        emitter.onComplete()
                    }, { e ->
                        emitter.onError(e)
                        emitter.onComplete()
                    })
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * 过滤应用列表
     */
     fun filterCheckApps(): List<CheckApps>? {
        // Returns null when nothing is stored, and an empty list when entries exist but none is
        // installed. getApps turns both cases into an empty name list.
        var checkApps = ArrayList<CheckApps>()
        val list = localSource.getCheckAppsList()
        if (list == null) {
            return null
        }
        var iterator: Iterator<CheckApps>? = list.iterator()
        while (iterator!!.hasNext()) {
            val app = iterator!!.next()
            // Entries with a null packageName are dropped before AppInstallChecker is asked, so
            // only named, installed packages survive, in their stored order.
            if (app.packageName != null &&
                AppInstallChecker.isPackageInstalled(app.packageName!!)) {
                checkApps.add(app)
            }
        }
        return checkApps
    }

    /**
     * 获取账户基本信息并更新本地的等级和到期时间
     */
     fun fetchDeviceData(): Observable<UserFreeTrialResponseValue> {
        return Observable.create<UserFreeTrialResponseValue> { emitter ->
            remoteSource.refreshFreeTrial()
                .doOnNext {
                    // doOnNext runs before the subscriber callback, so the level and end date are
                    // stored by the time the response is emitted. If accountInfo or its data is
                    // null, nulls are passed to the store rather than the update being skipped.
                    val accountLevel = it.accountInfo?.data?.accountLevel
                    val accountEndDate = it.accountInfo?.data?.accountEndDate
                    localSource.updateUserLevelAndEndDate(accountLevel, accountEndDate)
                }
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io())
    }


    /**
     * 远程同步，获取远程基本信息后，需要更新本地基本信息缓存
     * @param requestValue
     * @param emitter
     */
    fun syncAccountDevices(
        requestValue: QueryAccountDevicesRequestValue, emitter: ObservableEmitter<QueryAccountDevicesResponseValue>
    ) {
        // Runs on whichever thread calls it. requestCheck calls it from inside its create block,
        // which is already on the IO scheduler.
        remoteSource.queryAccountDevices(requestValue)
            .doOnNext {
                // The two doOnNext steps run in order for each emission. First the device list is
                // cached when present, then level and end date are read from that same list.
                val deviceData = it.deviceList
                deviceData?.let { deviceListData -> localSource.cacheDeviceData(deviceListData) }
            }
            .doOnNext {
                val deviceData = it.deviceList
                // The null-safe chain means a missing list or data still calls
                // updateUserLevelAndEndDate, just with null values.
                val acctLevel = deviceData?.data?.accountLevel
                val endDate = it.deviceList?.data?.accountEndDate
                localSource.updateUserLevelAndEndDate(acctLevel, endDate)
            }
            .subscribe({ response ->
                emitter.onNext(response)
                emitter.onComplete()
            }, { e ->
                emitter.onError(e)
                emitter.onComplete()
            })
    }

    /**
     * status 为 0 时缓存设备信息，为 1 或 2 时清除本地账户并更新基本信息
     * @param userName
     * @param deviceId
     */
     fun registerObservable(userName: String, deviceId: String): Observable<RemoveDesignatedDeviceValue> {
        // The response status decides the local effect. Status 0 caches the device data, and 1 or
        // 2 clear the stored account and then write gid, rid, level and end date. Any other
        // status, or a null deviceData, changes nothing locally.
        return Observable.create<RemoveDesignatedDeviceValue> { emitter ->
            remoteSource.removeDesignatedDevice(userName, deviceId)
                .doOnNext { deviceData ->
                    deviceData.deviceData?.let { accountData ->
                        if (accountData.status == 0) {
                            localSource.cacheDeviceData(accountData)
                        }
                    }
                }
                .doOnNext { deviceData ->
                    deviceData.deviceData?.let { accountData ->
                        if (accountData.status == 1 || accountData.status == 2) {
                            // The stored account is cleared first, and the gid, rid, level and end
                            // date from this response are written after it.
                            localSource.clearAccount()
                            localSource.updateGearAndRegId(
                                accountData.gid, accountData.rid
                            )
                            localSource.updateUserLevelAndEndDate(
                                accountData.data?.accountLevel,
                                accountData.data?.accountEndDate
                            )
                        }
                    }
                }
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io())
    }
    /**
     * 更新账户信息
     * @param accountName
     * @param accountPass
     */
     fun bindObservable(
        accountName: String?, accountPass: String?
    ): Observable<UpdatePasswordResponseValue> {
        // The password saved locally comes from the server response, not from accountPass, while
        // the account name saved is the argument as given.
        return Observable.create<UpdatePasswordResponseValue> { emitter ->
            remoteSource.updateUserPassword(accountName, accountPass)
                .subscribe({ receiverData ->
                    localSource.saveDeviceAccount(accountName, receiverData.password)
                        .subscribe({
                            // Emission waits for the local save to succeed. A failure in either
                            // the remote call or the save is reported through onError.
                            emitter.onNext(receiverData)
                            emitter.onComplete()
                        }, { e ->
                            emitter.onError(e)
                        })
                }, { e ->
                    emitter.onError(e)
                })
        }.subscribeOn(Schedulers.io())
    }




    /**
     * 上报属性值
     * @param attrContent
     * @return
     */
     fun reportAttributeObservable(attrContent: DeviceAttrOperate.AttrContent): Observable<AttrUploadResponseValue> {
        // The attribute content goes to the remote source, and its response is forwarded without
        // any local write.
        return Observable.create<AttrUploadResponseValue> { emitter ->
            remoteSource.uploadAttrContent(attrContent)
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io())
    }
    /**
     * 检查推荐码是否可用
     */
     fun fetchReferrerObservable(referrerId: String): Observable<VerifyReferrerIdResponseValue> {

        // Verification is remote only, and the result is forwarded without touching local storage.
        return Observable.create<VerifyReferrerIdResponseValue> { emitter ->

            remoteSource.verifyReferrerId(referrerId)
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io())
    }
    /**
     * 登录，需要更新本地基本信息
     */

     fun loginObservable(
        loginName: String,
        loginPassword: String,
        isReferrer: Boolean
    ): Observable<AccountBindingDeviceResponseValue> {
        // Four doOnNext steps write to local storage in order: gid and rid, the saved account name
        // and password, the display name, then level and end date. Each step reads the nullable
        // accountBaseInfo, so missing fields reach the store as null.
        return Observable.create<AccountBindingDeviceResponseValue> { emitter ->
            remoteSource.bindAccountDevice(loginName,loginPassword,isReferrer)
                .doOnNext {
                    localSource.updateGearAndRegId(
                        it.accountBaseInfo?.gid,
                        it.accountBaseInfo?.rid
                    )
                }
                .doOnNext {
                    // saveDeviceAccount returns its own stream, which is subscribed here with
                    // empty callbacks. The response is emitted without waiting for the save, and a
                    // save error does not reach this emitter.
                    localSource.saveDeviceAccount(
                        it.accountBaseInfo?.data?.accountName,
                        it.accountBaseInfo?.data?.accountPass,
                    ).subscribe({
                    }, {
                    })
                }
                .doOnNext {
                    localSource.updateName(it.accountBaseInfo?.data?.accountName)
                }
                .doOnNext {
                    localSource.updateUserLevelAndEndDate(
                        it.accountBaseInfo?.data?.accountLevel,
                        it.accountBaseInfo?.data?.accountEndDate
                    )
                }
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io())
    }
    /**
     * 更新本地账户名、账户密码、gid/rid 及等级信息
     * @param userName - 用户名
     * @param password - 用户密码
     * @return
     */

     fun signInObservable(
        userName: String,
        password: String
    ): Observable<AccountBindingDeviceResponseValue> {
        // Makes the same local writes as loginObservable but in a different order: name, saved
        // account, gid and rid, then level and end date. The saved-account stream is again started
        // without waiting for its result.
        return Observable.create<AccountBindingDeviceResponseValue> { emitter ->
            remoteSource.registerAccount(userName,password)
                .doOnNext {
                    localSource.updateName(it.accountBaseInfo?.data?.accountName)

                }.doOnNext {
                    localSource.saveDeviceAccount(
                        it.accountBaseInfo?.data?.accountName,
                        it.accountBaseInfo?.data?.accountPass
                    ).subscribe({
                    }, {
                    })
                }.doOnNext {
                    localSource.updateGearAndRegId(
                        it.accountBaseInfo?.gid,
                        it.accountBaseInfo?.rid)
                }
                .doOnNext {
                    localSource.updateUserLevelAndEndDate(
                        it.accountBaseInfo?.data?.accountLevel,
                        it.accountBaseInfo?.data?.accountEndDate
                    )
                }
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })

        }.subscribeOn(Schedulers.io())
    }
    /**
     * 清除本地账户后更新 gid/rid 及等级信息
     * @param userName
     * @param password
     * @return
     */
     fun deleteAccount(
        userName: String,
        password: String
    ): Observable<DeleteCurrentAccount> {
        // The local account is cleared before gid, rid, level and end date are written, so
        // afterwards the store holds the values returned by the removal call.
        return Observable.create<DeleteCurrentAccount> { emitter ->
            remoteSource.removeAccount(userName,password)
                .doOnNext {
                    localSource.clearAccount()
                }
                .doOnNext {
                    localSource.updateGearAndRegId(
                        it.accountBaseInfo?.gid,
                        it.accountBaseInfo?.rid
                    )
                }
                .doOnNext {
                    localSource.updateUserLevelAndEndDate(
                        it.accountBaseInfo?.data?.accountLevel,
                        it.accountBaseInfo?.data?.accountEndDate
                    )
                }
                .subscribe({ response ->
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })

        }.subscribeOn(Schedulers.io())
    }

    /**
     * Collects appName values, not package names, from the installed entries that filterCheckApps
     * returns, skipping null names. The result is empty when nothing is stored or nothing is
     * installed.
     */
    fun getApps(): List<String> {
        val packageNames = ArrayList<String>()
        val appList = filterCheckApps()
        if (appList != null) {
            for (app in appList) {
                val name = app.appName
                if (name != null) {
                    packageNames.add(name)
                }
            }
        }
        return packageNames
    }

    /**
     * A null list is passed straight to the store.
     */
    fun saveCheckApps(checkApps: List<CheckApps>?) {
        localSource.storeCheckAppsList(checkApps)
    }

    //移除
    fun removeAccount(url: String?) {
        // Delegates to removeImgResource with the url as key. No account data is touched here.
        localSource.removeImgResource(url)
    }

    fun loadLocalAccount(request: AccountUpdateRequest, emitter: ObservableEmitter<Any>) {
        // Used when no sync is required. The local store answers the request and its result is
        // forwarded as-is.
        localSource.getAccount(request)
            .subscribe({ response ->
                emitter.onNext(response)
                emitter.onComplete()
            }, { e ->
                emitter.onError(e)
                emitter.onComplete()
            })
    }
    fun loadRemoteAccount(request: AccountUpdateRequest, emitter: ObservableEmitter<Any>) {

        // The remote userInfo is written locally and its check apps stored before emitting, so
        // subscribers see the response only after those writes. A failed local update becomes an
        // error even though the remote load succeeded.
        remoteSource.loadAccount(request)
            .subscribe({ response ->
                localSource.updateAccount(response.userInfo)
                    .doOnNext {
                        response.userInfo.checkApps?.let { saveCheckApps(it) }
                    }.subscribe({
                        emitter.onNext(response)
                        emitter.onComplete()
                    }, { e ->
                        emitter.onError(e)
                        emitter.onComplete()
                    })

            }, { e ->
                emitter.onError(e)
                emitter.onComplete()
            })
    }


    companion object {

        /**
         * Once this is set, later obtain calls return it and ignore the sources they are given.
         */
        private var instance: AccountRepository? = null
        fun obtain(
            accountDataLocalSource: AppDataStore,
            accountDataRemoteSource: AccountRemoteSource
        ): AccountRepository {
            // Checked without the lock to skip synchronization after creation, and again inside
            // the lock so two threads racing on first use build only one repository.
            if (instance == null) {
                synchronized(AccountRepository::class.java) {
                    if (instance == null) {
                        instance =
                            AccountRepository(accountDataLocalSource, accountDataRemoteSource )
                    }
                }
            }
            return instance!!
        }
    }

}
