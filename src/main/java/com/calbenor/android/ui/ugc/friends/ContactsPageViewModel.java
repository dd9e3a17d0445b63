/*
 * Loads a batch of device contacts, sends their phone numbers to the server and merges each
 * contact with any matching VakaContact record into a FriendInfo list paged through PageViewModel.
 * loadContacts runs the chain on the io scheduler: fetchLocalContacts reads up to pageSize
 * contacts from ContactsLoader, setContacts keeps that batch, uploadContacts posts the numbers to
 * findVakaUsers, and filterFriends pairs contacts with the returned records. Results arrive on the
 * main thread and replace the items for the first page or are appended for later ones. If a later
 * step fails while contacts are held, those contacts are still delivered without matches.
 */
package com.calbenor.android.ui.ugc.friends;

import android.app.Application;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.calbenor.android.base.util.ExceptionUtils;
import com.calbenor.android.entity.firends.Contact;
import com.calbenor.android.entity.firends.FriendInfo;
import com.calbenor.android.entity.firends.VakaContact;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.viewmodel.PageViewModel;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsPageViewModel extends PageViewModel<FriendInfo> {
    private static final String TAG = "ContactsPageViewModel";

    private ContactsLoader dataSource;
    private MutableLiveData<Throwable> errorLiveData;
    private List<Contact> contacts;

    /**
     * Paging starts at page number 0 with 20 items per page, and pageSize is also the number of
     * contacts each fetch reads.
     */
    public ContactsPageViewModel(Application application) {
        super(application);
        setPageNumber(0);
        setPageSize(20);
        dataSource = new ContactsLoader(application);
    }


    /**
     * Created on first call. onContactsLoadFailed writes to the field directly, so getLoadError
     * must be called before a load can fail, which the fragment does in onActivityCreated.
     */
    public MutableLiveData<Throwable> getLoadError() {
        if (errorLiveData == null) {
            errorLiveData = new MutableLiveData<>();
        }
        return errorLiveData;
    }

    /**
     * Joins every number of every contact, each formatted by Contact.formatPhoneNumber and
     * followed by a comma. A contact with A and one with B and C give A,B,C, with a trailing
     * comma, and a null or empty list gives an empty string.
     */
    private String buildPhoneNumbers(List<Contact> contacts) {
        StringBuilder stringBuilder = new StringBuilder();

        if (FP.empty(contacts)) {
            return stringBuilder.toString();
        }

        for (Contact contact : contacts) {
            for (String phoneNumber : contact.phoneNumbers) {
                stringBuilder.append(Contact.formatPhoneNumber(phoneNumber)).append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns one FriendInfo per contact that has at least one number, in contact order. Returned
     * records are indexed by phone, skipping empty phones, and a later duplicate phone replaces an
     * earlier one. Each contact gets the record for its first formatted number found in that
     * index, or null when none matches or the returned list is null or empty.
     */
    private List<FriendInfo> buildFriendInfos(List<Contact> contacts, List<VakaContact> vakaFriendList) {
        List<FriendInfo> friendInfoList = new ArrayList<>();

        if (FP.empty(contacts)) {
            return friendInfoList;
        }

        Map<String, VakaContact> vakaFriendsMap = null;
        if (!CollectionUtils.isEmpty(vakaFriendList)) {
            vakaFriendsMap = new HashMap<>();
            for (VakaContact vakaContact : vakaFriendList) {
                if (TextUtils.isEmpty(vakaContact.phone)) {
                    continue;
                }
                vakaFriendsMap.put(vakaContact.phone, vakaContact);
            }
        }

        for (Contact contact : contacts) {
            if(FP.empty(contact.phoneNumbers)) {
                continue;
            }
            VakaContact vakaContact = null;
            if (vakaFriendsMap != null) {
                for (String phoneNumber : contact.phoneNumbers) {
                    vakaContact = vakaFriendsMap.get(Contact.formatPhoneNumber(phoneNumber));
                    if (vakaContact != null) {
                        break;
                    }
                }
            }

            FriendInfo friendInfo = FriendInfo.buildContactFriend(contact, vakaContact);
            friendInfoList.add(friendInfo);
        }
        return friendInfoList;
    }

    @Override protected void requestFirstPage(Map<String, String> map) {
        loadContacts(true);
    }

    @Override protected void requestNextPage(Map<String, String> map) {
        loadContacts(false);
    }

    private void loadContacts(boolean isFirstPage) {
        // The contacts read and the network call run on the io scheduler. Results and errors are
        // delivered on the main thread, where the paged data is updated.
        Observable.create((ObservableOnSubscribe<List<Contact>>) emitter -> this.fetchLocalContacts(emitter))
                .doOnNext((Consumer<List<Contact>>) o -> setContacts(o))
                .flatMap((Function<List<Contact>, ObservableSource<List<VakaContact>>>) o -> uploadContacts(o))
                .map(vakaContactList -> filterFriends(vakaContactList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onContactsLoaded(isFirstPage, list), e -> onContactsLoadFailed(isFirstPage, e));
    }

    private void fetchLocalContacts(ObservableEmitter<List<Contact>> emitter) throws Exception {
        List<Contact> contactList = dataSource.loadContacts(pageSize);
        // A null list means the loader failed, and its stored error ends the chain in
        // onContactsLoadFailed.
        if(contactList == null) {
            emitter.onError(dataSource.getError());
        } else {
            emitter.onNext(contactList);
            emitter.onComplete();
        }
    }

    /**
     * Keeps the batch from the latest successful read, which filterFriends and the failure path
     * rebuild from.
     */
    private void setContacts(Object o) throws Exception {
        this.contacts = (List<Contact>) o;
    }

    private ObservableSource<List<VakaContact>> uploadContacts(Object contactList) throws Exception {
        String secretPhoneNumbers = buildPhoneNumbers((List<Contact>) contactList);
        MGHttpManager httpManager = MGHttpManager.getInstance();
        return httpManager.findVakaUsers(secretPhoneNumbers);
    }

    private List<FriendInfo> filterFriends(List<VakaContact> vakaContactList) throws Exception {
        return buildFriendInfos(contacts, vakaContactList);
    }

    private void onContactsLoaded(boolean isFirstPage, List<FriendInfo> data) throws Exception {
        DebugLog.debug(TAG, "friendInfos = " + data.size());
        if (isFirstPage) {
            // Whether more pages exist comes from the loader, and the page number moves up by one
            // on each delivery.
            replaceItems(data, dataSource.hasMore(), pageNumber + 1);
        } else {
            appendItems(data, dataSource.hasMore(), pageNumber + 1);
        }
    }

    private void onContactsLoadFailed(boolean isFirstPage, Throwable throwable) throws Exception {
        ExceptionUtils.logError(TAG, throwable);
        // With no contacts held, the error goes to the getLoadError observers and the page reports
        // failure.
        if (FP.empty(contacts)) {
            errorLiveData.setValue(throwable);
            // The first page reports the failure through onFailure2, and later pages through
            // notifyFailure.
            if (isFirstPage) {
                onFailure2();
            } else {
                notifyFailure();
            }
        } else {
            // the lookup failed, so show the local contacts without matched users
            List<FriendInfo> data = buildFriendInfos(contacts,null);
            if (isFirstPage) {
                replaceItems(data, dataSource.hasMore(), pageNumber + 1);
            } else {
                appendItems(data, dataSource.hasMore(), pageNumber + 1);
            }
        }
    }

    @Override protected void onReleased() {
        // Closes the contacts loader when the shared ViewModel is released.
        super.onReleased();
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
