import React, {useState} from 'react';
import {AppRegistry, Button, NativeModules, Text, TextInput, View} from 'react-native';

function AppTorApp() {
  const [address, setAddress] = useState('');
  const [port, setPort] = useState('');
  const [data, setData] = useState('');
  const [reply, setReply] = useState('');
  return (
    <View>
      <TextInput placeholder="Address" value={address} onChangeText={setAddress} />
      <TextInput placeholder="Port" value={port} onChangeText={setPort} keyboardType="numeric" />
      <TextInput placeholder="Data" value={data} onChangeText={setData} />
      <Button
        title="Connect"
        onPress={() => NativeModules.RNReactNativePingTcp.Connect(data, address, Number(port), setReply)}
      />
      <Text>{reply}</Text>
    </View>
  );
}

AppRegistry.registerComponent('AppTorApp', () => AppTorApp);
