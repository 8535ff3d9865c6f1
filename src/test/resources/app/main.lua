event.post({ class = 'sms', type = 'send', to = '5551234', value = 'hello' })
